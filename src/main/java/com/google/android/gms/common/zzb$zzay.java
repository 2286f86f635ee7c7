package com.google.android.gms.common;

final class zzb$zzay {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzay$1(zzb$zza.zzaU("")), new zzb$zzay$2(zzb$zza.zzaU("")) };
}

final class zzb$zzay$1 extends zzb$zza {
  zzb$zzay$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzay$2 extends zzb$zza {
  zzb$zzay$2(byte[] bytes) {
    super(bytes);
  }
}
