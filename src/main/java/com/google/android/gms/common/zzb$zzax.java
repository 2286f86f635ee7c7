package com.google.android.gms.common;

final class zzb$zzax {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzax$1(zzb$zza.zzaU("")), new zzb$zzax$2(zzb$zza.zzaU("")) };
}

final class zzb$zzax$1 extends zzb$zza {
  zzb$zzax$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzax$2 extends zzb$zza {
  zzb$zzax$2(byte[] bytes) {
    super(bytes);
  }
}
