/*
 * Splits a UTF-8 resource into tokens separated by spaces, tabs, CR, LF or NUL. The constructor
 * primes current with the first non-blank character. Each nextToken call collects characters up to
 * the next separator, then skips the separators after it, so current always holds the start of the
 * next token or -1. The eof flag and a line count based on CR characters are kept alongside.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class TokenReader
{

    private TokenReader(InputStream is)
    {
        eof = false;
        token = new StringBuffer();
        try
        {
            reader = new InputStreamReader(is, "UTF-8");
            current = reader.read();
            // skip leading whitespace and a byte order mark
            for(; (current == 32) || (current == 13) || (current == 10) || (current == 9) || (current == 0) || (current == 65279); current = reader.read())
                if(current == 13)
                    line++;

        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    public TokenReader(String fileName)
    {
        // The resource is looked up relative to this class, so the name should be an absolute
        // path starting with "/".
        this(TokenReader.class.getResourceAsStream(fileName));
    }

    public final String nextToken()
    {
        try
        {
            // Once the last token has been returned, or the resource holds none, every further
            // call throws EOFException.
            if(eof || (current == -1)) {
                throw new EOFException();
            }
            token.delete(0, token.length());
            try
            {
                for(; (current == 32) || (current == 13) || (current == 10) || (current == 9) || (current == 0); current = reader.read())
                    if(current == 13)
                        line++;

                do
                {
                    if(current != 0)
                        token.append((char)current);
                    current = reader.read();
                } while((current != -1) && (current != 32) && (current != 13) && (current != 10) && (current != 9));
                // Reaching the end right after a token marks eof, so that token is returned and
                // the next call throws.
                if(current == -1)
                {
                    eof = true;
                } else
                {
                    // Skipping trailing separators now means a file ending in whitespace sets
                    // current to -1. The next call then throws instead of returning an empty
                    // token.
                    for(; (current == 32) || (current == 13) || (current == 10) || (current == 9) || (current == 0); current = reader.read())
                        if(current == 13)
                            line++;

                }
            }
            catch(IOException e)
            {
                throw e;
            }
            return token.toString();
        } catch (Throwable e) {
            // Any failure, including the checked EOFException and IOException, is rethrown
            // unchanged without being declared.
            throw TokenReader.<RuntimeException>sneakyThrow(e);
        }
    }

    @SuppressWarnings({"unchecked"})
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T
    {
        throw (T)throwable;
    }

    private InputStreamReader reader;
    private StringBuffer token;
    private boolean eof;
    private int line = 1;
    private int current;
}
