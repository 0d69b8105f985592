/*
 * Builds each line one character at a time from the wrapped Reader and ends a line at '\n',
 * dropping a '\r' right before it, so "a\r\nb" gives "a", then "b", then null.
 */
import java.io.IOException;
import java.io.Reader;

/**
* Reads text line by line from a reader; CLDC has no BufferedReader.
*/
public class LineReader {
    /**
	* Source of the characters.
	*/
    private Reader reader;

    /**
	* Constructs a line reader over the given reader.
	*/
    public LineReader(Reader reader) {
        this.reader = reader;
    }

    /**
	* Reads the next line.
	* 
	* @return the line without its line end, or null at the end of the stream.
	*/
    public String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        // A lone '\r' that is not followed by '\n' stays in the line.
        while ((c = reader.read()) != -1) {
            if (c == '\n') {
                // A "\r\n" line end loses its '\r' as well.
                if (line.length() > 0 && line.charAt(line.length() - 1) == '\r')
                    line.setLength(line.length() - 1);
                return line.toString();
            }
            line.append((char) c);
        }
        // A last line without a line end is still returned. An empty remainder means end of
        // stream, so "a\n" yields "a" and then null.
        return line.length() > 0 ? line.toString() : null;
    }

    /**
	* Closes the underlying reader.
	*/
    public void close() throws IOException {
        reader.close();
    }
}
