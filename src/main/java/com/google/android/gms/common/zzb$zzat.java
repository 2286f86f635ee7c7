package com.google.android.gms.common;

final class zzb$zzat {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzat$1(zzb$zza.zzaU("")), new zzb$zzat$2(zzb$zza.zzaU("")) };
}

final class zzb$zzat$1 extends zzb$zza {
  zzb$zzat$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzat$2 extends zzb$zza {
  zzb$zzat$2(byte[] bytes) {
    super(bytes);
  }
}
