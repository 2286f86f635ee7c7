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
