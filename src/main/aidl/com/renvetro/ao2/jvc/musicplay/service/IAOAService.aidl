package com.renvetro.ao2.jvc.musicplay.service;

interface IAOAService {
    boolean isConnected();
    boolean connectAOA();
    int AOAConnectStatus();
    boolean isPlay();
    String getSongTitle();
    String getSongArtistName();
    String getSongAlbumName();
    long getSongID();
    long getAlbumID();
}
