package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules a send rests on: cutting a message into parts and escaping the gateway's query values. */
public class ProgressTest {

    @Test
    public void partsFitWithTheHeaderInReadingOrder() {
        assertEquals(1, Progress.partCount("abcde", 5, 10)); // exactly fits
        assertEquals("abcde", Progress.parts[1]);
        assertEquals(2, Progress.partCount("abcdef", 5, 10));
        assertEquals("abcde f", Progress.parts[1] + " " + Progress.parts[2]);
        assertEquals(1, Progress.partCount("", 5, 10)); // an empty message is still one part
        assertEquals(3, Progress.partCount("abc", 20, 10)); // a header past the size leaves a character a part
    }

    @Test
    public void escapeKeepsLettersDigitsAndMarksAndEncodesUtf8Bytes() {
        assertEquals("a-Z_9.%2B%20%26%3D%0A%D0%86%D1%97", Progress.escape("a-Z_9.+ &=\nІї"));
    }
}
