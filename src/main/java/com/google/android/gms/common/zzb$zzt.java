/*
 * Holds two zzb$zza instances in zzLC, each made from zzb$zza.zzaU output when the class is first
 * initialized.
 */
package com.google.android.gms.common;

final class zzb$zzt
{
    final static zzb$zza[] zzLC = new zzb$zza[2];
  	
    /**
     * The first read of zzLC triggers this block.
     */
    static
    {
		zzb$zzt.zzLC[0] = new zzb$zzt$1(zzb$zza.zzaU(""));
		zzb$zzt.zzLC[1] = new zzb$zzt$2(zzb$zza.zzaU(""));
    }
}

final class zzb$zzt$1 extends zzb$zza {
  zzb$zzt$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzt$2 extends zzb$zza {
  zzb$zzt$2(byte[] bytes) {
    super(bytes);
  }
}
