package com.google.android.gms.common;

final class zzb$zzk {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzk$1(zzb$zza.zzaU("")), new zzb$zzk$2(zzb$zza.zzaU("")) };
}

final class zzb$zzk$1 extends zzb$zza {
  zzb$zzk$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzk$2 extends zzb$zza {
  zzb$zzk$2(byte[] bytes) {
    super(bytes);
  }
}
