/*
 * Creates two zzb$zza subclass instances at class initialization and stores them in zzLC.
 */
package com.google.android.gms.common;

final class zzb$zzv
{
    final static zzb$zza[] zzLC = new zzb$zza[2];
    static
    {
		zzb$zzv.zzLC[0] = new zzb$zzv$1(zzb$zza.zzaU(""));
		zzb$zzv.zzLC[1] = new zzb$zzv$2(zzb$zza.zzaU(""));
    }
}

/**
 * Its constructor just calls super with the given bytes.
 */
final class zzb$zzv$1 extends zzb$zza {
  zzb$zzv$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzv$2 extends zzb$zza {
  zzb$zzv$2(byte[] bytes) {
    super(bytes);
  }
}
