package com.le.share.streaming.rtmp;

class MediaMessage {
}
