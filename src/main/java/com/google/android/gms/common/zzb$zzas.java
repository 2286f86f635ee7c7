package com.google.android.gms.common;

final class zzb$zzas {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzas$1(zzb$zza.zzaU("")), new zzb$zzas$2(zzb$zza.zzaU("")) };
}

final class zzb$zzas$1 extends zzb$zza {
  zzb$zzas$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzas$2 extends zzb$zza {
  zzb$zzas$2(byte[] bytes) {
    super(bytes);
  }
}
