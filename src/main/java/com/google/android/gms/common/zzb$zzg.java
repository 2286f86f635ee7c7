package com.google.android.gms.common;

final class zzb$zzg {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzg$1(zzb$zza.zzaU("")), new zzb$zzg$2(zzb$zza.zzaU("")) };
}

final class zzb$zzg$1 extends zzb$zza {
  zzb$zzg$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzg$2 extends zzb$zza {
  zzb$zzg$2(byte[] bytes) {
    super(bytes);
  }
}
