/*
 * Collects the zzLC arrays of the zzb$ holder classes into two arrays and hands each out as a
 * lazily built HashSet. zzLv joins every listed holder's full array, while zzLu picks single
 * entries, so each of its members also sits in zzLv. zzhL and zzhM build their set on the first
 * call and then return that same instance.
 */
package com.google.android.gms.common;

import java.util.HashSet;
import java.util.Set;

class zzb {
  static final zzb$zza[] zzLv;
  
  /**
   * Index 0 of each holder except zzh, which is left out entirely, plus index 1 of zzg and zzas.
   */
  static final zzb$zza[] zzLu = new zzb$zza[] { zzb$zzaq.zzLC[0], zzb$zzar.zzLC[0], zzb$zzam.zzLC[0], zzb$zzl.zzLC[0], zzb$zzv.zzLC[0], zzb$zzi.zzLC[0], zzb$zzan.zzLC[0], zzb$zzy.zzLC[0], zzb$zzk.zzLC[0], zzb$zzj.zzLC[0], zzb$zzal.zzLC[0], zzb$zzai.zzLC[0], zzb$zzao.zzLC[0], zzb$zzp.zzLC[0], zzb$zzah.zzLC[0], zzb$zzap.zzLC[0], zzb$zzba.zzLC[0], zzb$zzx.zzLC[0], zzb$zzav.zzLC[0], zzb$zzaw.zzLC[0], zzb$zzat.zzLC[0], zzb$zzu.zzLC[0], zzb$zzac.zzLC[0], zzb$zzaa.zzLC[0], zzb$zzab.zzLC[0], zzb$zzau.zzLC[0], zzb$zze.zzLC[0], zzb$zzs.zzLC[0], zzb$zzt.zzLC[0], zzb$zzak.zzLC[0], zzb$zzaf.zzLC[0], zzb$zzg.zzLC[0], zzb$zzg.zzLC[1], zzb$zzq.zzLC[0], zzb$zzo.zzLC[0], zzb$zzf.zzLC[0], zzb$zzd.zzLC[0], zzb$zzaz.zzLC[0], zzb$zzae.zzLC[0], zzb$zzas.zzLC[0], zzb$zzas.zzLC[1], zzb$zzz.zzLC[0], zzb$zzad.zzLC[0], zzb$zzr.zzLC[0], zzb$zzm.zzLC[0], zzb$zzw.zzLC[0], zzb$zzn.zzLC[0], zzb$zzag.zzLC[0], zzb$zzax.zzLC[0], zzb$zzay.zzLC[0], zzb$zzaj.zzLC[0] };
  
  private static Set<zzb$zza> zzLw;
  
  private static Set<zzb$zza> zzLx;
  
  static {
    // Uses the varargs zza, so the order of the groups here is the element order of zzLv.
    zzLv = zza(new zzb$zza[][] { 
          zzb$zzaq.zzLC, zzb$zzar.zzLC, zzb$zzh.zzLC, zzb$zzam.zzLC, zzb$zzl.zzLC, zzb$zzv.zzLC, zzb$zzi.zzLC, zzb$zzan.zzLC, zzb$zzy.zzLC, zzb$zzk.zzLC, 
          zzb$zzj.zzLC, zzb$zzal.zzLC, zzb$zzai.zzLC, zzb$zzao.zzLC, zzb$zzp.zzLC, zzb$zzah.zzLC, zzb$zzap.zzLC, zzb$zzba.zzLC, zzb$zzx.zzLC, zzb$zzav.zzLC, 
          zzb$zzaw.zzLC, zzb$zzat.zzLC, zzb$zzu.zzLC, zzb$zzac.zzLC, zzb$zzaa.zzLC, zzb$zzab.zzLC, zzb$zzau.zzLC, zzb$zze.zzLC, zzb$zzs.zzLC, zzb$zzt.zzLC, 
          zzb$zzak.zzLC, zzb$zzaf.zzLC, zzb$zzg.zzLC, zzb$zzq.zzLC, zzb$zzo.zzLC, zzb$zzf.zzLC, zzb$zzd.zzLC, zzb$zzaz.zzLC, zzb$zzae.zzLC, zzb$zzas.zzLC, 
          zzb$zzz.zzLC, zzb$zzad.zzLC, zzb$zzr.zzLC, zzb$zzm.zzLC, zzb$zzw.zzLC, zzb$zzn.zzLC, zzb$zzag.zzLC, zzb$zzax.zzLC, zzb$zzay.zzLC, zzb$zzaj.zzLC });
  }
  
  /**
   * Duplicates, as judged by zzb$zza's equals and hashCode, collapse to one member, so the set can
   * be smaller than the array.
   */
  private static Set<zzb$zza> zza(zzb$zza[] entries) {
    HashSet<zzb$zza> hashSet = new HashSet<zzb$zza>(entries.length);
    for (zzb$zza entry : entries) {
      hashSet.add(entry);
    }
    return hashSet;
  }
  
  // Concatenates the given arrays in order into one array.
  static zzb$zza[] zza(zzb$zza[]... groups) {
    // The first pass sums the lengths so the result is allocated once; in the second pass n is the
    // next free slot. Example: groups of 2 and 1 give length 3, filled at slots 0, 1 and 2.
    int length = 0;
    for (zzb$zza[] group : groups) {
      length += group.length;
    }
    zzb$zza[] result = new zzb$zza[length];
    int n = 0;
    for (zzb$zza[] group : groups) {
      for (zzb$zza entry : group) {
        result[n] = entry;
        n++;
      }
    }
    return result;
  }
  
  /**
   * Built from zzLv on the first call only; later calls reuse the cached set.
   */
  static Set<zzb$zza> zzhL() {
    if (zzLw == null)
      zzLw = zza(zzLv); 
    return zzLw;
  }
  
  /**
   * Same caching as zzhL, but built from the smaller zzLu array.
   */
  static Set<zzb$zza> zzhM() {
    if (zzLx == null)
      zzLx = zza(zzLu); 
    return zzLx;
  }
}
