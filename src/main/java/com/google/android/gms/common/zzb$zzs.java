/*
 * Builds a two-element zzb$zza table at class initialization, with each element of its own
 * subclass.
 */
package com.google.android.gms.common;

final class zzb$zzs
{
    final static zzb$zza[] zzLC = new zzb$zza[2];
    static
    {
		zzb$zzs.zzLC[0] = new zzb$zzs$1(zzb$zza.zzaU(""));
		zzb$zzs.zzLC[1] = new zzb$zzs$2(zzb$zza.zzaU(""));
    }
}

final class zzb$zzs$1 extends zzb$zza {
  zzb$zzs$1(byte[] bytes) {
    super(bytes);
  }
}

/**
 * Passes the bytes through unchanged.
 */
final class zzb$zzs$2 extends zzb$zza {
  zzb$zzs$2(byte[] bytes) {
    super(bytes);
  }
}
