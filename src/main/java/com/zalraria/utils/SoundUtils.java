/*
 * Plays short tones and spoken prompts through one SoundPool. Call init first: it loads every raw
 * clip and maps each private key constant to the sample ID that SoundPool returns, and until then
 * soundPoolMap is null and any lookup throws. Voice methods play only when
 * App.instance.isVoicePrompt() is true, while errorSound and successSound fall back to a tone when
 * it is false. Every path except the two-argument playSound also requires a BLUETOOTH connect type
 * before it plays. Each sound then plays on its own thread.
 */
package com.zalraria.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.device.DeviceConnectType;

import java.util.HashMap;

public class SoundUtils
{
	Context context;
	/**
	 * maxStreams is 1, so only one stream sounds at a time and a new play can cut off the one
	 * still playing.
	 */
	SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
	/**
	 * Maps key constants 1 to 14 to SoundPool sample IDs; it is filled only by init.
	 */
	HashMap<Integer, Integer> soundPoolMap;
	
	/**
	 * These values are only map keys and are never passed to SoundPool directly.
	 */
	private final int SOUND_OPEN = 1;
	private final int SOUND_CLOSE = 2;
	private final int SOUND_SUCCESS = 3;
	private final int SOUND_ERROR = 4;
	
	private final int VOICE_CARDREAD1 = 5;
	private final int VOICE_CARDREAD2 = 6;
	private final int VOICE_PIN = 7;
	private final int VOICE_REQUEST = 8;
	private final int VOICE_SUCCESS2 = 9;
	private final int VOICE_FAILD = 10;
	private final int VOICE_REVERSAL = 11;
	private final int VOICE_SELECT_BLUETOOTH_DEVICE = 12;
	
	private final int VOICE_PLUG_IN_AUDIO_DEVICE = 13;

    private final int VOICE_CANCEL = 14;
	
	public SoundUtils( )
	{
	}
	
	//取消
    public void cancelVoice( )
    {
        // Voice-only prompts stay silent when voice prompts are off; playSound then adds the
        // Bluetooth check.
        if ( App.instance.isVoicePrompt( ) )
        {
            playSound(VOICE_CANCEL );
        }
    }
	
	public void cardRead1Voice( )
	{
		if ( App.instance.isVoicePrompt( ) )
		{
			playSound(VOICE_CARDREAD1 );
		}
	}
	
	public void cardRead2Voice( )
	{
		if ( App.instance.isVoicePrompt( ) )
		{
			playSound(VOICE_CARDREAD2 );
		}
	}
	
	public void closeSound( )
	{
		// Has no voice-prompt check, only the Bluetooth check inside playSound.
		playSound( SOUND_CLOSE );
	}
	
	public void errorSound( )
	{
		// For example, with voice prompts on this plays the spoken failure clip (key 10), and
		// otherwise the plain error tone (key 4).
		if ( App.instance.isVoicePrompt( ) )
		{
			playSound(VOICE_FAILD );
		}
		else
		{
			playSound( SOUND_ERROR );
		}
	}
	
	public void faildVoice( )
	{
		if ( App.instance.isVoicePrompt( ) )
		{
			playSound(VOICE_FAILD );
		}
	}
	
	public void init( Context context )
	{
		// A new map on each call, so calling init again loads every clip into the same pool a
		// second time.
		soundPoolMap = new HashMap<Integer, Integer>( );
		// load is asynchronous, so a clip played before its loading finishes may not sound.
		soundPoolMap.put( SOUND_OPEN, soundPool.load( context, R.raw.open, 1 ) );
		soundPoolMap.put( SOUND_CLOSE, soundPool.load( context, R.raw.close, 1 ) );
		// The last argument is passed to load as the priority, which varies here between 1, 2, 10
		// and 11.
		soundPoolMap.put( SOUND_SUCCESS, soundPool.load( context, R.raw.success, 10 ) );
		soundPoolMap.put( SOUND_ERROR, soundPool.load( context, R.raw.error, 10 ) );
		soundPoolMap.put(VOICE_CARDREAD1, soundPool.load( context, R.raw.cardread, 1 ) );
		soundPoolMap.put(VOICE_CARDREAD2, soundPool.load( context, R.raw.cardread2, 1 ) );
		soundPoolMap.put(VOICE_PIN, soundPool.load( context, R.raw.pin, 2 ) );
		soundPoolMap.put(VOICE_REQUEST, soundPool.load( context, R.raw.request, 1 ) );
		soundPoolMap.put(VOICE_SUCCESS2, soundPool.load( context, R.raw.success2, 10 ) );
		soundPoolMap.put(VOICE_FAILD, soundPool.load( context, R.raw.faild, 10 ) );
		soundPoolMap.put(VOICE_REVERSAL, soundPool.load( context, R.raw.reversal, 11) );
		soundPoolMap.put(VOICE_SELECT_BLUETOOTH_DEVICE, soundPool.load( context, R.raw.selectbluetoothdevice, 1) );
		soundPoolMap.put(VOICE_PLUG_IN_AUDIO_DEVICE, soundPool.load( context, R.raw.pluginaudiodevice, 1) );
        soundPoolMap.put(VOICE_CANCEL, soundPool.load( context, R.raw.cancel, 11) );
	}
	
	public void openSound( )
	{
		playSound( SOUND_OPEN );
	}
	
	public void pinVoice( )
	{
		if ( App.instance.isVoicePrompt( ) )
		{
			playSound(VOICE_PIN );
		}
	}
	
	public void playSound( final int soundId )
	{
		if ( App.instance.getDeviceConnectType( ) == DeviceConnectType.BLUETOOTH )
		{
			// Volume 1 is full volume, and timeout 0 lets the clip run to its end.
			playSound( soundPoolMap.get( soundId ), 1, 0 );
		}
	}
	
	public void playSound( final int soundId, float volume )
	{
		// Unlike the one-argument overload, this skips the Bluetooth check.
		playSound( soundPoolMap.get( soundId ), volume, 0 );
	}
	
	/**
	 * soundId here is a SoundPool sample ID, not a key constant, because it goes straight to play.
	 */
	public void playSound( final int soundId, final float volume, final int timeout )
	{
		// A separate thread keeps the optional sleep from blocking the caller.
		new Thread( new Runnable( )
		{
			@Override
			public void run( )
			{
				// Both channels get the same volume, with priority 0, loop 0 (play once) and rate
				// 1.0.
				int streamId = soundPool.play( soundId, volume, volume, 0, 0, 1.0f );
				// The timeout is in milliseconds: 500 stops the stream after half a second, while
				// 0 or less never stops it early.
				if ( timeout > 0 )
				{
					try
					{
						Thread.sleep( timeout );
					} catch ( InterruptedException e )
					{
					}
					// Still runs after an interrupt, because the exception is swallowed.
					soundPool.stop( streamId );
				}
				
			}
		} ).start( );
		
	}
	
	public void plugInAudioDeviceVoice( )
	{
		if ( App.instance.isVoicePrompt( ) )
		{
			playSound(VOICE_PLUG_IN_AUDIO_DEVICE );
		}
	}
	
	public void requstVoice( )
	{
		if ( App.instance.isVoicePrompt( ) )
		{
			playSound(VOICE_REQUEST );
		}
	}
	
	public void reversalVoice( )
	{
		if ( App.instance.isVoicePrompt( ) )
		{
			playSound(VOICE_REVERSAL );
		}
	}
	
	public void selectBluetoothDevceVoice( )
	{
		if ( App.instance.isVoicePrompt( ) )
		{
			playSound(VOICE_SELECT_BLUETOOTH_DEVICE );
		}
	}
	
	public void successSound( )
	{
		if ( App.instance.isVoicePrompt( ) )
		{
			playSound(VOICE_SUCCESS2 );
		}
		else
		{
			playSound( SOUND_SUCCESS );
		}
	}
	
}
