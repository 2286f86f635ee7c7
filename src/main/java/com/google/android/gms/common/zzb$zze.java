package com.google.android.gms.common;

final class zzb$zze {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zze$1(zzb$zza.zzaU("")), new zzb$zze$2(zzb$zza.zzaU("")) };
}

final class zzb$zze$1 extends zzb$zza {
  zzb$zze$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zze$2 extends zzb$zza {
  zzb$zze$2(byte[] bytes) {
    super(bytes);
  }
}
