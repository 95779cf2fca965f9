// Stand-in for Vosk's org.vosk.SpeakerModel: like the stand-in Model, it only checks the folder.
package org.vosk;

import java.io.IOException;

public class SpeakerModel extends Model {
    public SpeakerModel(String path) throws IOException { super(path); }
}
