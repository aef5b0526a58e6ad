/* Stand-in for the native iconv library that ZBarDecoder loads before the native ZBar decoder,
 * which no registry serves here: the ZBar stand-in in stubs/net/sourceforge/zbar decodes in Java
 * (with ZXing) and needs no character conversion, so this library only has to load. */
