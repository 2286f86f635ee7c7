/*
 * Holds two certificate entries in zzLC, built once at class initialization through zzaU; equality
 * ignores which subclass wraps each.
 */
package com.google.android.gms.common;

final class zzb$zzam {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzam$1(zzb$zza.zzaU("")), new zzb$zzam$2(zzb$zza.zzaU("")) };
}

final class zzb$zzam$1 extends zzb$zza {
  zzb$zzam$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzam$2 extends zzb$zza {
  zzb$zzam$2(byte[] bytes) {
    super(bytes);
  }
}
