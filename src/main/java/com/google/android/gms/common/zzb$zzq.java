/*
 * Publishes a two-slot zzb$zza array whose entries are created once, during class initialization.
 */
package com.google.android.gms.common;

final class zzb$zzq
{
    final static zzb$zza[] zzLC = new zzb$zza[2];
	
    static
    {
		zzLC[0] = new zzb$zzq$1(zzb$zza.zzaU(""));
		zzLC[1] = new zzb$zzq$2(zzb$zza.zzaU(""));
    }
}

/**
 * Only forwards its bytes to the superclass constructor.
 */
final class zzb$zzq$1 extends zzb$zza {
  zzb$zzq$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzq$2 extends zzb$zza {
  zzb$zzq$2(byte[] bytes) {
    super(bytes);
  }
}
