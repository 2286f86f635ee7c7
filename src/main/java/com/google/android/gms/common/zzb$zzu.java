/*
 * Exposes a length-two zzb$zza array that its static initializer fills with one instance of each
 * subclass.
 */
package com.google.android.gms.common;

final class zzb$zzu
{
    final static zzb$zza[] zzLC = new zzb$zza[2];
    static
    {
		zzb$zzu.zzLC[0] = new zzb$zzu$1(zzb$zza.zzaU(""));
		zzb$zzu.zzLC[1] = new zzb$zzu$2(zzb$zza.zzaU(""));
    }
}

final class zzb$zzu$1 extends zzb$zza {
  zzb$zzu$1(byte[] bytes) {
    super(bytes);
  }
}

final class zzb$zzu$2 extends zzb$zza {
  zzb$zzu$2(byte[] bytes) {
    super(bytes);
  }
}
