package com.google.android.gms.common;

final class zzb$zzau {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzau$1(zzb$zza.zzaU("")), new zzb$zzau$2(zzb$zza.zzaU("")) };
}

final class zzb$zzau$1 extends zzb$zza {
  zzb$zzau$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzau$2 extends zzb$zza {
  zzb$zzau$2(byte[] bytes) {
    super(bytes);
  }
}
