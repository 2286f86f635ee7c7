package com.google.android.gms.common;

final class zzb$zzaw {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzaw$1(zzb$zza.zzaU("")), new zzb$zzaw$2(zzb$zza.zzaU("")) };
}

final class zzb$zzaw$1 extends zzb$zza {
  zzb$zzaw$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzaw$2 extends zzb$zza {
  zzb$zzaw$2(byte[] bytes) {
    super(bytes);
  }
}
