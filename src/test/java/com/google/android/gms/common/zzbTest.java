package com.google.android.gms.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class zzbTest {
	private static zzb$zza entry(String certificate) {
		return new zzb$zza(zzb$zza.zzaU(certificate)) {};
	}

	@Test
	public void setsAreBuiltFromTheHoldersAndCompareByBytes() {
		assertEquals(100, zzb.zzLv.length);
		assertSame(zzb$zzaq.zzLC[0], zzb.zzLv[0]);
		assertSame(zzb$zzaj.zzLC[1], zzb.zzLv[99]);
		assertEquals(51, zzb.zzLu.length);
		assertSame(zzb$zzas.zzLC[1], zzb.zzLu[40]);

		// every certificate string is blank, so each set holds one entry: the empty bytes
		assertEquals(1, zzb.zzhL().size());
		assertEquals(1, zzb.zzhM().size());
		assertTrue(zzb.zzhL().contains(entry("")));
		assertFalse(zzb.zzhM().contains(entry("\u0001")));
	}

	@Test
	public void entriesAreEqualWhenTheirBytesAre() {
		assertEquals(entry("ab\u00ff"), entry("ab\u00ff"));
		assertEquals(entry("ab\u00ff").hashCode(), entry("ab\u00ff").hashCode());
		assertEquals(zzb$zzd.zzLC[0], zzb$zzba.zzLC[1]);
		assertNotEquals(entry("ab"), entry("ba"));
		assertEquals(3, zzb$zza.zzaU("ab\u00ff").length);
	}
}
