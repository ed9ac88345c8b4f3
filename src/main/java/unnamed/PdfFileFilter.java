package unnamed;

import java.io.File;
import java.io.FileFilter;

/** Accepts the cached PDF files of the note_pdfs folder. */
public final class PdfFileFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        return file.isFile() && file.getName().endsWith(".pdf");
    }
}
