package com.garmera.hywrecruitmentmanager.mage;

import net.minecraft.sounds.SoundSource;

/**
 * Client audio output policy for the animation preview. While a preview is active, only private
 * sounds and the master, music and record sources stay audible.
 */
public final class PreviewAudioPolicy
{
	private PreviewAudioPolicy() {}

	/**
	 * @param previewActive whether a preview is active
	 * @param localSound whether the sound is private to this client
	 * @param source the sound's source
	 * @return true if the sound may play
	 */
	public static boolean allow(boolean previewActive, boolean localSound, net.minecraft.sounds.SoundSource source)
	{
		// Outside a preview everything plays. During one, local sounds play from any source, and
		// other sounds only from master, music or records.
		if (!previewActive) return true;
		if (localSound) return true;
		return source == net.minecraft.sounds.SoundSource.MASTER
				|| source == net.minecraft.sounds.SoundSource.MUSIC
				|| source == net.minecraft.sounds.SoundSource.RECORDS;
	}
}
