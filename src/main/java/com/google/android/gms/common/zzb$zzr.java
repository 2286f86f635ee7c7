/*
 * Supplies two zzb$zza objects through the static array zzLC, filled in the static block below.
 */
package com.google.android.gms.common;

final class zzb$zzr
{
    final static zzb$zza[] zzLC = new zzb$zza[2];
    static
    {
		// Slot 0 and slot 1 each use a separate subclass.
		zzb$zzr.zzLC[0] = new zzb$zzr$1(zzb$zza.zzaU(""));
		zzb$zzr.zzLC[1] = new zzb$zzr$2(zzb$zza.zzaU(""));
    }
}

final class zzb$zzr$1 extends zzb$zza {
  zzb$zzr$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzr$2 extends zzb$zza {
  zzb$zzr$2(byte[] bytes) {
    super(bytes);
  }
}
