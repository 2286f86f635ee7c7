package com.google.android.gms.common;

final class zzb$zzi {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzi$1(zzb$zza.zzaU("")), new zzb$zzi$2(zzb$zza.zzaU("")) };
}

final class zzb$zzi$1 extends zzb$zza {
  zzb$zzi$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzi$2 extends zzb$zza {
  zzb$zzi$2(byte[] bytes) {
    super(bytes);
  }
}
