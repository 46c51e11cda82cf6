package com.renvetro.ao2.musicplayer;

interface IMediaPlaybackService {
    void open(in long[] list, int position);
    long[] getQueue();
    int getQueuePosition();
    boolean isPlaying();
    void stop();
    void pause();
    void play();
    void prev();
    void next();
    long duration();
    long position();
    long seek(long pos);
    String getTrackName();
    String getAlbumName();
    String getArtistName();
    long getAudioId();
    long getAlbumId();
    void setShuffleMode(int shufflemode);
    int getShuffleMode();
    void setRepeatMode(int repeatmode);
    int getRepeatMode();
    boolean isNoMediaFound();
    boolean isEndOfPlaylist();
    boolean isShuffleInProgress();
}
