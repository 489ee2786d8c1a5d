/*
 * Writes exported rows into the first sheet of an .xlsx workbook with Apache POI's streaming
 * SXSSFWorkbook. initWriterFile creates the workbook and row 0, appendField adds a string cell
 * after the last cell of the current row, endLine moves to a new row, and close writes the
 * workbook to the file. appendLines reads rows back from an earlier workbook part and replays them
 * through the same methods.
 */
package com.hh.frame.dbmg.exp.data.wr;

import com.hh.frame.dbmg.exp.data.seltype.OraSelType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class Data2XlsWriter extends AbsDataWriter {

    private int currentRow = 0;
    private Sheet sheet;
    private File file;
    private Row row;
    private SXSSFWorkbook wb;

    public Data2XlsWriter(String nullFlag) {
        if (nullFlag != null) {
            this.null_flag = nullFlag;
        }
    }

    @Override
    public void initWriterFile(File file) throws IOException {
        this.file = file;

        // Keeps a window of 1000 rows in memory; older rows are flushed to temporary files, which
        // dispose later removes.
        wb = new SXSSFWorkbook(1000);

        sheet = wb.createSheet();
        currentRow = 0;
        row = sheet.createRow(currentRow);

    }

    @Override
    public void appendField(String fieldName, Enum<?> fieldType, String fieldVal) throws Exception {

        // getLastCellNum is -1 for a row with no cells and otherwise one past the last cell index,
        // so fields fill columns 0, 1, 2 in call order.
        short colNum = row.getLastCellNum();

        if (colNum == -1) {
            colNum = 0;
        }


        // Blank values and the null marker become empty cells. Date values with a zero fraction
        // are cut to the date, or to date and time when the time is not midnight: '2020-01-02
        // 00:00:00.0' becomes '2020-01-02'.
        if (StringUtils.isBlank(fieldVal) || fieldVal.equals(null_flag)) {
            fieldVal = "";
        } else if ((fieldType == OraSelType.DATE || fieldType == OraSelType.TIME_ZONE_LOCAL) && fieldVal.length() > 10) {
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
                System.out.println(Data2XlsWriter.class.getName() + ".appendField:" + fieldVal);
            }
        }

        row.createCell(colNum).setCellValue(fieldVal);



    }

    @Override
    public void endLine() throws Exception {
        // Also creates the row for the next line, so a row without cells follows the last endLine.
        currentRow++;
        row = sheet.createRow(currentRow);
    }

    @Override
    public void close() throws Exception {
        // The file is only written after at least one endLine, and only once: the row count is
        // reset and the workbook dropped, so a second close does nothing. Without a row the
        // workbook is only released.
        if (currentRow == 0 && wb != null) {
            wb.close();
            wb.dispose();
            wb = null;
        } else if (currentRow != 0) {
            FileOutputStream out = new FileOutputStream(file);
            try {
                wb.write(out);
                out.flush();
            } finally {
                out.close();
                wb.close();
                wb.dispose();
                wb = null;
                currentRow = 0;
            }
        }
    }

    @Override
    public void appendLines(File source, long lineIndex) throws Exception {

        XSSFWorkbook workbook = null;
        try {
            // The source is an .xlsx workbook as this writer writes it, and only its first sheet is
            // read.
            workbook = new XSSFWorkbook(new FileInputStream(source));
            XSSFSheet sheet = workbook.getSheetAt(0);
            // 得到Excel工作表的行
            Iterator<Row> rows = sheet.iterator();

            for (int i = 0; i < lineIndex; i++) {
                // Copying stops when the source runs out of rows before lineIndex.
                if (rows.hasNext()) {
                    Row next = rows.next();
                    Iterator<Cell> cells = next.iterator();
                    while (cells.hasNext()) {
                        Cell cell = cells.next();
                        // Every cell this writer creates holds a string, so reading it back as a
                        // string cell matches; fields replay without a type, so no date trimming
                        // happens.
                        appendField(null, null, cell.getStringCellValue());
                    }
                    endLine();
                }
            }

        } finally {
            if (workbook != null)
                workbook.close();
        }


    }

}
