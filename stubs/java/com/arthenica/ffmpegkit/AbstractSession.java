// Stand-in for ffmpeg-kit: a session runs Debian's ffmpeg or ffprobe as a process.
package com.arthenica.ffmpegkit;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractSession {
    private final String[] arguments;
    private volatile SessionState state = SessionState.CREATED;
    private volatile ReturnCode returnCode;
    private final StringBuilder output = new StringBuilder();
    private Process process;
    private boolean cancelled;

    AbstractSession(String[] arguments) {
        this.arguments = arguments;
    }

    public SessionState getState() {
        return state;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getOutput() {
        synchronized (output) {
            return output.toString();
        }
    }

    /** Runs program with the session's arguments; each line of its output (ffmpeg ends progress lines with \r) goes to onLine. */
    void run(String program, String... leading) {
        List<String> command = new ArrayList<>();
        command.add(program);
        command.addAll(Arrays.asList(leading));
        command.addAll(Arrays.asList(arguments));
        state = SessionState.RUNNING;
        try {
            Process started;
            synchronized (this) {
                if (cancelled) throw new IOException("cancelled");
                started = process = new ProcessBuilder(command).redirectErrorStream(true).start();
            }
            started.getOutputStream().close();
            Reader in = new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder();
            for (int c = in.read(); c != -1; c = in.read()) {
                synchronized (output) {
                    output.append((char) c);
                }
                if (c != '\n' && c != '\r') {
                    line.append((char) c);
                } else if (line.length() > 0) {
                    onLine(line.toString());
                    line.setLength(0);
                }
            }
            if (line.length() > 0) onLine(line.toString());
            int exit = started.waitFor();
            returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : exit);
            state = SessionState.COMPLETED;
        } catch (IOException | InterruptedException e) {
            if (cancelled) returnCode = new ReturnCode(ReturnCode.CANCEL);
            synchronized (output) {
                // A failure to start or read the process appends the exception's text to the
                // output here; real ffmpeg-kit keeps it apart as the session's fail stack trace.
                output.append(e);
            }
            state = SessionState.FAILED;
        }
    }

    void onLine(String line) {
    }

    synchronized void cancel() {
        cancelled = true;
        if (process != null) process.destroy();
    }
}
