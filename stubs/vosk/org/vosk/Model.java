// Stand-in for Vosk's org.vosk.Model (no registry serves vosk-android, and no speech model is
// served here). It only checks that the model folder is there; the stand-in Recognizer needs no
// real model.
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model implements AutoCloseable {
    public Model(String path) throws IOException {
        if (!new File(path).isDirectory()) throw new IOException("Failed to create a model object");
    }

    @Override public void close() {}
}
