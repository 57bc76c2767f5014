package com.talvalia.anna.Nancy.Aajram2018;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType
{
	STREAM
}
