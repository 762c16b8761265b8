/*
 * Parses an SDP text into session-level values and a list of media sections. The constructor runs
 * parseSdp, which splits the text into CRLF-separated name=value lines and passes each one to
 * putSdpLine. Lines before the first m= line go into sdpMap. Each m= line starts a new
 * RtspSdpMedia, and the lines after it feed that section's putAttribureLine until the next m= line
 * or the end of the text, when the section is appended to mediaList. Results are read back through
 * the media getters and lookups.
 */
package com.syvalor.nio.rtsp;

import com.syvalor.util.CommonUtil;
import com.syvalor.util.encode.Base64Encode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RtspSdp {
    private String rawData;

    /**
     * One m= section: the m line's type, transport and format, plus its attribute lines, with
     * control, rtpmap and fmtp values also decoded into fields.
     */
    public class RtspSdpMedia {
        public static final String TYPE_AUDIO = "audio";
        public static final String TYPE_VIDEO = "video";
        public static final String TYPE_APPLICATION = "application";
        public static final String TYPE_DATA = "data";
        public static final String TYPE_CONTROL = "control";

        private String mediaType ;
        private String transport ;
        private String mediaFmt ;

        private String codecName ;
        private int rtpTimestampFrequency  ;
        /**
         * Stays 1 unless rtpmap carries a third slash-separated field.
         */
        private int numChannels = 1 ;

        private Map<String,String> fmtParams;

        private String control ;

        private String ssrc ;

        private byte[] spsBytes  ;
        private byte[] ppsBytes ;

        /**
         * Every attribute keyed by name in arrival order; putAttribureLine always stores a
         * List<String> here, even for a single value.
         */
        Map<String,Object> attMap = new LinkedHashMap<String,Object>();

        /**
         * Takes the m value without "m=", for example "video 0 RTP/AVP 96". The port (the second
         * word) is dropped, and any word count other than four, such as "audio 0 RTP/AVP 0 8"
         * listing two formats, throws.
         */
        public RtspSdpMedia(String mediaLine) {
            String[] arr = mediaLine.split(" ");
            if(arr.length != 4)
                throw new RuntimeException("m[" + mediaLine + "] in sdp format is error!");
            mediaType = arr[0];
            transport = arr[2];
            mediaFmt = arr[3];
        }

        /**
         * Names other than "a" prefix the key, e.g. "b=AS:500" is stored under "b_AS"; a value
         * without ':', e.g. "c=IN IP4 0.0.0.0", is stored whole under the line's name.
         */
        public void putAttribureLine(String name , String value) {

            int idx = value.indexOf(':');
            String attName = idx == -1 ? name : value.substring(0,idx);
            // When there is no ':' idx is -1, so the whole value is kept.
            String attValue = value.substring(idx + 1 );

            if(!name.equals("a") && idx != -1)
                attName = name + "_" + attName;

            if(attName.equals("control")) {
                control = attValue ;
            }
            else if(attName.equals("rtpmap")) {
                // For "96 H264/90000" the space is at 2 and the first slash at 7, giving codec
                // "H264" and frequency 90000; "97 MPEG4-GENERIC/44100/2" also sets two channels.
                // parseInt throws on non-numeric parts.
                idx = attValue.indexOf(' ');

                int idx1 =attValue.indexOf('/', idx);
                if( idx1 == -1 ) {
                    codecName = attValue.substring(idx+1);
                }
                else {
                    codecName = attValue.substring(idx+1,idx1);

                    int idx2 = attValue.indexOf('/', idx1+1);
                    if( idx2 == -1 ) {
                        rtpTimestampFrequency = Integer.parseInt(attValue.substring(idx1+1));
                    }
                    else {
                        rtpTimestampFrequency = Integer.parseInt(attValue.substring(idx1+1,idx2));
                        numChannels = Integer.parseInt(attValue.substring(idx2+1));
                    }
                }
            }
            else if(attName.equals("fmtp")) {
                // Skips the payload type before the first space, then reads ';'-separated
                // name=value pairs, trimmed; each fmtp line replaces any fmtParams built by an
                // earlier one.
                idx = attValue.indexOf(' ');
                String str = attValue.substring(idx + 1);
                String[] nameValues = str.split(";");
                fmtParams = new HashMap<String,String>(nameValues.length);
                for (int i = 0 ; i < nameValues.length ; i ++ ) {
                    str = nameValues[i];
                    idx = str.indexOf('=');
                    if( idx != -1 ) {
                        String fmtpName = str.substring(0,idx).trim();
                        String fmtpValue = str.substring(idx+1).trim();
                        // Splits at the first comma into SPS and PPS, Base64-decodes both into
                        // fields, and stores them in fmtParams as hex joined by a comma; with no
                        // comma the PPS is an empty array.
                        if(fmtpName.equals("sprop-parameter-sets")) {
                            idx = fmtpValue.indexOf(',');
                            String sps = idx == -1 ? fmtpValue : fmtpValue.substring(0, idx);
                            String pps = idx == -1 ? "" : fmtpValue.substring(idx + 1);
                            spsBytes = Base64Encode.decodeBase64(sps);
                            ppsBytes = idx == -1 ? new byte[0] : Base64Encode.decodeBase64(pps);
                            fmtpValue = CommonUtil.encodeHex(spsBytes) + "," + CommonUtil.encodeHex(ppsBytes);
                        }
                        fmtParams.put(fmtpName, fmtpValue);
                    }
                    else
                        fmtParams.put(str, null);
                }
            }

            // Runs for every attribute, including control, rtpmap and fmtp, so their raw text is
            // kept too; a repeated name appends to its existing list.
            Object oldValue = attMap.get(attName);
            if (oldValue instanceof List) {
                ((List<String>)oldValue).add(attValue) ;
            }
            else {
                List<String> itemList = new ArrayList<String>(4);
                if (oldValue != null)
                    itemList.add((String)oldValue);
                itemList.add(attValue);
                attMap.put(attName, itemList);
            }

        }

        public String getMediaType() {
            return mediaType;
        }

        public String getControl() {
            return control;
        }

        public String getTransport() {
            return transport;
        }

        public String getMediaFmt() {
            return mediaFmt;
        }

        /**
         * Returns null for names never seen.
         */
        public Object getAttribute(String attName ) {
            return attMap.get(attName);
        }

        public boolean isVedio() {
            return RtspSdpMedia.TYPE_VIDEO.equals(mediaType);
        }

        public boolean isAudio() {
            return RtspSdpMedia.TYPE_AUDIO.equals(mediaType);
        }

        public String getSsrc() {
            return ssrc;
        }

        public void setSsrc(String ssrc) {
            this.ssrc = ssrc;
        }

        public String getCodecName() {
            return codecName;
        }

        public int getRtpTimestampFrequency() {
            return rtpTimestampFrequency;
        }

        public int getNumChannels() {
            return numChannels;
        }

        public byte[] getSpsBytes() {
            return spsBytes;
        }

        public byte[] getPpsBytes() {
            return ppsBytes;
        }
    }

    /**
     * Session-level lines: the first value of a name is stored as a String, and a second value
     * turns it into a List<String> holding both.
     */
    Map<String,Object> sdpMap = new LinkedHashMap<String,Object>();
    private List<RtspSdpMedia> mediaList = new ArrayList<RtspSdpMedia>();

    /**
     * The media section currently being filled; it is non-null only while parseSdp runs after an
     * m= line.
     */
    private RtspSdpMedia parsingSdpMedia = null;

    public RtspSdp(String rawData) {
        this.rawData = rawData;
        parseSdp();
    }


    private void putSdpLine( String name , String value ) {
        // A new m= line closes the section in progress before opening the next one.
        if(name.equals("m") ) {
            if(parsingSdpMedia != null )
                mediaList.add(parsingSdpMedia);
            parsingSdpMedia = new RtspSdpMedia(value);
        }
        else {
            if (parsingSdpMedia != null ) {
                parsingSdpMedia.putAttribureLine(name , value);
            }
            else {
                if(!sdpMap.containsKey(name))
                    sdpMap.put(name , value);
                else {
                    Object oldValue = sdpMap.get(name);
                    if (oldValue instanceof List) {
                        ((List<String>)oldValue).add(value);
                    }
                    else {
                        List<String> itemList = new ArrayList<String>(4);
                        itemList.add((String)oldValue);
                        itemList.add(value);
                        sdpMap.put(name, itemList);
                    }
                }
            }
        }
    }

    private void parseSdp() {
        String msg = rawData;

        int idx = msg.indexOf("\r\n");
        // Starts at -2 so that preIdx + 2 points at offset 0 for the first line.
        int preIdx = -2;
        // Only CRLF ends a line; text that uses bare LF is read as a single line.
        while(idx != -1) {

            String head = msg.substring(preIdx + 2, idx);

            int i = head.indexOf('=');
            if (i != -1) {
                String headName = head.substring(0, i).trim();
                putSdpLine(headName , head.substring(i + 1).trim());
            } else {
                // A line without '=' is passed with the whole line as its name and an empty value.
                putSdpLine(head , "");
            }

            preIdx = idx;
            idx = msg.indexOf("\r\n", preIdx + 2);
        }

        // last line without a trailing CRLF
        String head = msg.substring(preIdx + 2);
        // Skips the empty remainder left when the text ends with CRLF.
        if(head.length() >0) {
            int i = head.indexOf('=');
            if (i != -1) {
                putSdpLine(head.substring(0, i).trim() , head.substring(i + 1).trim());
            } else {
                putSdpLine(head , "");
            }
        }
        // The last section has no following m= line to close it, so it is appended here.
        if(parsingSdpMedia != null )
            mediaList.add(parsingSdpMedia);
        parsingSdpMedia = null;

    }

    public int getMediaCount() {
        return mediaList.size();
    }

    public RtspSdpMedia getMediaByIndex(int idx ) {
        return mediaList.get(idx);
    }

    public RtspSdpMedia getMediaByType( String mediaType ) {
        int foundIdx = -1 ;
        for(int i=0 ; i<mediaList.size() ; i++) {
            RtspSdpMedia media = mediaList.get(i);
            // Exact, case-sensitive match on the media type.
            if(media.getMediaType().equals(mediaType)) {
                if(foundIdx != -1) {
                    throw new RuntimeException("found more than one media["+mediaType+"]");
                }
                foundIdx = i ;
            }
        }

        // Returns null when no section matches; two or more matches throw instead.
        return foundIdx != -1 ? mediaList.get(foundIdx) : null;
    }

}
