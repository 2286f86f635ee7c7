/*
 * Stores a pair of zzb$zza objects, built in the static block from zzb$zza.zzaU results.
 */
package com.google.android.gms.common;

final class zzb$zzw
{
    final static zzb$zza[] zzLC = new zzb$zza[2];
    static
    {
		zzb$zzw.zzLC[0] = new zzb$zzw$1(zzb$zza.zzaU(""));
		zzb$zzw.zzLC[1] = new zzb$zzw$2(zzb$zza.zzaU(""));
    }
}

final class zzb$zzw$1 extends zzb$zza {
  zzb$zzw$1(byte[] bytes) {
    super(bytes);
  }
}

/**
 * Has no members beyond the forwarding constructor.
 */
final class zzb$zzw$2 extends zzb$zza {
  zzb$zzw$2(byte[] bytes) {
    super(bytes);
  }
}
