package com.google.android.gms.common;

final class zzb$zzav {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzav$1(zzb$zza.zzaU("")), new zzb$zzav$2(zzb$zza.zzaU("")) };
}

final class zzb$zzav$1 extends zzb$zza {
  zzb$zzav$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzav$2 extends zzb$zza {
  zzb$zzav$2(byte[] bytes) {
    super(bytes);
  }
}
