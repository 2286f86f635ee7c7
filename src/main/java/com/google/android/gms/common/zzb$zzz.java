/*
 * Keeps two zzb$zza values in zzLC, constructed from zzb$zza.zzaU output during class
 * initialization.
 */
package com.google.android.gms.common;

final class zzb$zzz
{
    static final zzb$zza[] zzLC = new zzb$zza[2];
    
    static
    {
		// Index 0 and index 1 are the only slots the array has.
		zzLC[0] = new zzb$zzz$1(zzb$zza.zzaU(""));
		zzLC[1] = new zzb$zzz$2(zzb$zza.zzaU(""));
    }
}

final class zzb$zzz$1 extends zzb$zza {
  zzb$zzz$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzz$2 extends zzb$zza {
  zzb$zzz$2(byte[] bytes) {
    super(bytes);
  }
}
