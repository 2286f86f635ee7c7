package com.google.android.gms.common;

final class zzb$zzo {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzo$1(zzb$zza.zzaU("")), new zzb$zzo$2(zzb$zza.zzaU("")) };
}

final class zzb$zzo$1 extends zzb$zza {
  zzb$zzo$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzo$2 extends zzb$zza {
  zzb$zzo$2(byte[] bytes) {
    super(bytes);
  }
}
