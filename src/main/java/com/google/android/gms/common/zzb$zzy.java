/*
 * Provides a static two-entry zzb$zza table populated once by the class initializer below.
 */
package com.google.android.gms.common;

final class zzb$zzy
{
    final static zzb$zza[] zzLC = new zzb$zza[2];
    static
    {
		zzb$zzy.zzLC[0] = new zzb$zzy$1(zzb$zza.zzaU(""));
		zzb$zzy.zzLC[1] = new zzb$zzy$2(zzb$zza.zzaU(""));
    }
}

/**
 * Adds nothing, so the bytes go straight to zzb$zza.
 */
final class zzb$zzy$1 extends zzb$zza {
  zzb$zzy$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzy$2 extends zzb$zza {
  zzb$zzy$2(byte[] bytes) {
    super(bytes);
  }
}
