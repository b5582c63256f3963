package com.Ixsaza.newalbum;

/** What the screen holds of the audio cache besides the bound service; nothing in this app. */
final class CacheHelper
{
}
