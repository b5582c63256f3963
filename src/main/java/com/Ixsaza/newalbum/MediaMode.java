package com.Ixsaza.newalbum;

/** How tracks are played: streamed (or played in place) as they are. */
public enum MediaMode
{
	STREAM
}
