/*
 * Holds a fixed pair of certificate entries in zzLC, each wrapped by its own subclass and compared
 * by bytes alone.
 */
package com.google.android.gms.common;

final class zzb$zzan {
  static final zzb$zza[] zzLC = new zzb$zza[] { new zzb$zzan$1(zzb$zza.zzaU("")), new zzb$zzan$2(zzb$zza.zzaU("")) };
}

final class zzb$zzan$1 extends zzb$zza {
  zzb$zzan$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzan$2 extends zzb$zza {
  zzb$zzan$2(byte[] bytes) {
    super(bytes);
  }
}
