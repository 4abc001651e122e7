/*
 * Encodes text as a PDF417 barcode into a ZXing BitMatrix. The hinted encode method checks the
 * format and applies any compaction, dimension, margin, error-correction and character-set hints
 * to a fresh PDF417 encoder. It then hands off to encodeToMatrix, which lays out the symbol at
 * unit scale with rows four modules tall. It rotates the symbol a quarter turn when the requested
 * box and the symbol differ in orientation, and picks the largest whole scale that fits. Finally
 * it converts the byte grid to a bit matrix framed by the margin.
 */
package pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;

import java.nio.charset.Charset;
import java.util.Map;

@SuppressWarnings("ForLoopReplaceableByForEach")
public final class PDF417Writer implements Writer {
    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        // Delegates with null hints, so only the built-in margin and error-correction defaults
        // apply.
        return encode(contents, format, width, height, null);
    }

 @ Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {

        // default margin and error correction level
        int margin = 30;
        int errorCorrectionLevel = 2;
        // Checked before any hint is read, so a wrong format fails with IllegalArgumentException
        // even when the hints are malformed.
        if (format!= BarcodeFormat.PDF_417) {
            throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
        }

        PDF417 encoder = new PDF417();

        if (hints!= null) {
            if (hints.containsKey(EncodeHintType.PDF417_COMPACT)) {
                // The value is read through toString, so a Boolean or the text "true" in any case
                // enables compact mode, and any other text disables it.
                encoder.setCompact(Boolean.valueOf(hints.get(EncodeHintType.PDF417_COMPACT).toString()));
            }

            if (hints.containsKey(EncodeHintType.PDF417_COMPACTION)) {
                // Compaction.valueOf needs the exact constant name and throws
                // IllegalArgumentException otherwise.
                encoder.setCompaction(Compaction.valueOf(hints.get(EncodeHintType.PDF417_COMPACTION).toString()));
            }

            if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
                // Unlike the other hints, this one must be a Dimensions object; anything else
                // fails the cast.
                Dimensions dimensions = (Dimensions) hints.get(EncodeHintType.PDF417_DIMENSIONS);
                encoder.setDimensions(
                        dimensions.getMaxCols(), dimensions.getMinCols(), dimensions.getMaxRows(), dimensions.getMinRows());
            }

            if (hints.containsKey(EncodeHintType.MARGIN)) {
                // Accepts an Integer or a numeric string; non-numeric text throws
                // NumberFormatException, as does the error-correction hint below.
                margin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
            }

            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                errorCorrectionLevel = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }

            if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
                // Charset.forName throws for an unknown or unsupported name.
                Charset encoding = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
                encoder.setEncoding(encoding);
            }
        }

        return encodeToMatrix(encoder, contents, errorCorrectionLevel, width, height, margin);
    }

    public static BitMatrix encodeToMatrix(PDF417 encoder, String contents, int errorCorrectionLevel, int width, int height, int margin) throws WriterException {
        encoder.generateBarcodeLogic(contents, errorCorrectionLevel);
        // Scale 1 across and 4 down gives the unscaled layout whose shape decides orientation.
        // Rows come first, so length is the row count and [0].length the column count.
        byte[][] originalScale = encoder.getBarcodeMatrix().getScaledMatrix(1, 4);
        boolean rotated = false;
        // Rotates when exactly one holds: the box is taller than wide, or the symbol is taller
        // than wide. For example, a symbol of 100 columns by 30 rows in a 200 by 400 box: the box
        // test is true and 100 < 30 is false, so the symbol is rotated to 30 columns by 100 rows.
        if ((height > width) ^ (originalScale[0].length < originalScale.length)) {
            originalScale = rotate(originalScale);
            rotated = true;
        }

        int scaleX = width / originalScale[0].length;
        int scaleY = height / originalScale.length;
        // The smaller ratio keeps both sides inside the box, and integer division rounds down.
        // Continuing the example, 200/30 = 6 and 400/100 = 4 give scale 4.
        int scale = Math.min(scaleX, scaleY);

        // At scale 1 or 0, as when the box is smaller than the symbol, the unit-scale grid is used
        // as is, so the output can exceed the requested size.
        if (scale > 1) {
            // The layout is regenerated at the chosen scale, keeping the 1:4 module ratio, and is
            // rotated again if the unit grid was.
            byte[][] scaledMatrix = encoder.getBarcodeMatrix().getScaledMatrix(scale, scale * 4);
            if (rotated) {
                scaledMatrix = rotate(scaledMatrix);
            }
            return toBitMatrix(scaledMatrix, margin);
        }
        return toBitMatrix(originalScale, margin);
    }

    
    public static byte[][] rotate(byte[][] array) {
        // Clockwise quarter turn: input row ii becomes output column length-1-ii, and input column
        // jj becomes output row jj. For example, a 2 by 3 input gives a 3 by 2 output with input
        // row 0 in the last column.
        byte[][] temp = new byte[array[0].length][array.length];
        for (int ii = 0; ii < array.length; ii++) {
            int inverseii = array.length - ii - 1;
            for (int jj = 0; jj < array[0].length; jj++) {
                temp[jj][inverseii] = array[ii][jj];
            }
        }
        return temp;
    }

    public static BitMatrix toBitMatrix(byte[][] input, int margin) {
        // Width is the column count plus a margin on each side, and height is the row count plus
        // two margins. Every bit starts cleared.
        BitMatrix output = new BitMatrix(input[0].length + 2 * margin, input.length + 2 * margin);
        output.clear();
        // Rows are written bottom-up, so the symbol is flipped vertically inside the frame. For
        // example, margin 30 and 10 rows give height 70, with input row 0 at y 39 and row 9 at y
        // 30.
        for (int y = output.getHeight() - margin - 1, yIndex = 0; yIndex < input.length; y--, yIndex++) {
            byte[] inputY = input[yIndex];
            for (int x = 0, xSize = input[0].length; x < xSize; x++) {
                // Only bytes equal to 1 become set bits; any other value stays clear.
                if (inputY[x] == 1) {
                    output.set(x + margin, y);
                }
            }
        }
        return output;
    }
}
