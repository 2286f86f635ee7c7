package com.google.android.gms.common;

final class zzb$zzaz {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzaz$1(zzb$zza.zzaU("")), new zzb$zzaz$2(zzb$zza.zzaU("")) };
}

final class zzb$zzaz$1 extends zzb$zza {
  zzb$zzaz$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzaz$2 extends zzb$zza {
  zzb$zzaz$2(byte[] bytes) {
    super(bytes);
  }
}
