/*
 * Fills the static zzLC array with two zzb$zza instances when the class is first initialized.
 */
package com.google.android.gms.common;

final class zzb$zzx
{
    final static zzb$zza[] zzLC = new zzb$zza[2];
    static
    {
		// Each slot receives its own zzb$zza.zzaU call result.
		zzb$zzx.zzLC[0] = new zzb$zzx$1(zzb$zza.zzaU(""));
		zzb$zzx.zzLC[1] = new zzb$zzx$2(zzb$zza.zzaU(""));
    }
}

final class zzb$zzx$1 extends zzb$zza {
  zzb$zzx$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzx$2 extends zzb$zza {
  zzb$zzx$2(byte[] bytes) {
    super(bytes);
  }
}
