/*
 * Writes exported rows as a UTF-8 CSV file through FastCSV: initWriterFile opens the appender,
 * appendField and endLine build each row, and close finishes the file. Date values of two Oracle
 * types have a zero fraction trimmed, and appendLines copies rows from an earlier CSV part.
 */
package com.hh.frame.dbmg.exp.data.wr;

import com.hh.frame.dbmg.base.MgVar;
import de.siegmar.fastcsv.reader.CsvParser;
import de.siegmar.fastcsv.reader.CsvReader;
import de.siegmar.fastcsv.reader.CsvRow;
import de.siegmar.fastcsv.writer.CsvAppender;
import de.siegmar.fastcsv.writer.CsvWriter;
import com.hh.frame.dbmg.exp.data.seltype.OraSelType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

public class Data2CsvWriter extends AbsDataWriter {

    private CsvWriter csvWriter = new CsvWriter();
    private CsvAppender csvAppender = null;


    public Data2CsvWriter(String nullFlag) {

        if (nullFlag != null) {
            this.null_flag = nullFlag;
        }

    }

    @Override
    public void initWriterFile(File file) throws IOException {
        // Must run before any appendField or endLine, since both use this appender.
        csvAppender = csvWriter.append(file, StandardCharsets.UTF_8);
    }

    @Override
    public void appendLines(File part, long lineIndex) throws Exception {

        CsvParser csvParser = null;
        try {
            CsvReader csvReader = new CsvReader();
            csvParser = csvReader.parse(part, StandardCharsets.UTF_8);
            // Copies the first lineIndex rows of the part; fields go in with no type, so the date
            // trimming is not applied to them.
            while ((lineIndex--) > 0) {
                CsvRow csvRow = csvParser.nextRow();
                for (String fieldVal : csvRow.getFields()) {
                    appendField(null, null, fieldVal);
                }
                endLine();
            }
        } finally {
            if (csvParser != null)
                csvParser.close();
        }

    }

    @Override
    public void appendField(String fieldName, Enum<?> fieldType, String fieldVal) throws Exception {

        // Trimming happens only when the null marker was set to something other than
        // MgVar.NULL_FLAG. For example, '2020-01-02 00:00:00.0' becomes '2020-01-02' and
        // '2020-01-02 13:45:10.0' becomes '2020-01-02 13:45:10'; a nonzero fraction leaves the
        // value as it is.
        if (!this.null_flag.equals(MgVar.NULL_FLAG) && StringUtils.isNotBlank(fieldVal) && (fieldType == OraSelType.DATE || fieldType == OraSelType.TIME_ZONE_LOCAL) && fieldVal.length() > 10) {
            try {
                String dateStr = fieldVal.substring(0, fieldVal.indexOf(' '));
                String timeStr = fieldVal.substring(fieldVal.indexOf(' ') + 1, fieldVal.indexOf('.'));
                String scaleStr = fieldVal.substring(fieldVal.indexOf('.') + 1);
                if (Integer.parseInt(scaleStr) == 0) {
                    if (timeStr.equals("00:00:00")) {
                        fieldVal = dateStr;
                    } else {
                        fieldVal = dateStr + ' ' + timeStr;
                    }
                }
            } catch (Exception exception) {
                System.out.println(Data2CsvWriter.class.getName() + ".appendField:" + fieldVal);
            }
        }

        csvAppender.appendField(fieldVal);
    }

    @Override
    public void endLine() throws Exception {
        csvAppender.endLine();
    }

    @Override
    public void close() throws Exception {
        if (csvAppender != null) {
            csvAppender.close();
            csvAppender = null;
        }
    }


}
