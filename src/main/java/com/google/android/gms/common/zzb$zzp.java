/*
 * Keeps two zzb$zza entries in a static array, which the class initializer builds from bytes
 * returned by zzb$zza.zzaU.
 */
package com.google.android.gms.common;

final class zzb$zzp
{
    final static zzb$zza[] zzLC = new zzb$zza[2];
    static
    {
		zzb$zzp.zzLC[0] = new zzb$zzp$1(zzb$zza.zzaU(""));
		zzb$zzp.zzLC[1] = new zzb$zzp$2(zzb$zza.zzaU(""));
    }
}

final class zzb$zzp$1 extends zzb$zza {
  zzb$zzp$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzp$2 extends zzb$zza {
  zzb$zzp$2(byte[] bytes) {
    super(bytes);
  }
}
