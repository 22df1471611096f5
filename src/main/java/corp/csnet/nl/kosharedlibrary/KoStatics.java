package corp.csnet.nl.kerkomroep;

import corp.csnet.nl.kerkomroep.xml.KoXmlMessage;

import java.io.Serializable;

public class KoStatics {

    static public class KoXmlMessageKerken extends KoXmlMessage implements Serializable {
        private static final long serialVersionUID = -2638407437450715790L;

        final static String ID = "id";
        final static String NAAM = "kerknaam";
        final static String PLAATS = "plaats";
        final static String TYPE = "type";
        final static String VO = "video_openbaar";
        final static String VA = "video_aktief";
        final static String AO = "audio_openbaar";
        final static String AA = "audio_aktief";

        public boolean allow_mp = false;

        public String id;
        public String plaats;
        public String kerknaam;
        public String type;
        public boolean audio_openbaar = false;
        public boolean video_openbaar = false;
        public boolean audio_aktief = false;
        public boolean video_aktief = false;

        public KoXmlMessageKerken() {
            messageInstance = "kerk";
            messageType = MessageTypes.KERK;
        }

        @Override
        public void setElement(String name, String value) {
            if (name.equalsIgnoreCase(ID)) {
                id = value;
                try {
                    key = Integer.parseInt(value);
                } catch (NumberFormatException ignored) {

                }
                strKey = value;
            }
            else if (name.equalsIgnoreCase(PLAATS)) {
                plaats = value;
            }
            else if (name.equalsIgnoreCase(NAAM)) {
                kerknaam = value;
            }
            else if (name.equalsIgnoreCase(TYPE)) {
                type = value;
            }
            else if (name.equalsIgnoreCase(AO)) {
                audio_openbaar = value.contentEquals("1");
            }
            else if (name.equalsIgnoreCase(VO)) {
                video_openbaar = value.contentEquals("1");
            }
            else if (name.equalsIgnoreCase(AA)) {
                audio_aktief = value.contentEquals("1");
            }
            else if (name.equalsIgnoreCase(VA)) {
                video_aktief = value.contentEquals("1");
            }
        }

        @Override
        public void setAttribute(String attribute, String name, String value) {
        }

        @Override
        public void endElement(String localName) {
            if (localName.equalsIgnoreCase(ID)) {
            }
        }

        @Override
        public void merge(KoXmlMessage other) {
            KoXmlMessageKerken otherKerk = (KoXmlMessageKerken)other;
            audio_openbaar = otherKerk.audio_openbaar;
            video_openbaar = otherKerk.video_openbaar;
            audio_aktief = otherKerk.audio_aktief;
            video_aktief = otherKerk.video_aktief;
        }
    }

    static public class MessageTypes {
        static public final int RSS = 1;
        static public final int KERKINFO = 2;
        static public final int MEDIA_ITEM = 3;
        static public final int KERK = 4;
        static public final int PROVINCES = 5;
        static public final int WOWZA = 6;
        static public final int MODS = 7;
        static public final int STREAMS = 8;
        static public final int DOWNLOADS = 9;

    }

}
