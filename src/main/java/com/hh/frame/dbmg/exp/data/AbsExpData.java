/*
 * Abstract base that exports the rows of one select statement into numbered files inside dirFile,
 * such as 1.csv and 2.csv, through an AbsDataWriter chosen by the ExpEnum format. Rows go to a
 * temporary file, which mvTmpFile rolls into the next numbered file while recording the exported
 * row count in current_line.txt. expPrepare uses that count to resume a broken export, assuming
 * file N ends at row N*linePerFile. doClose writes perfect.log on a clean finish, and once that
 * file exists, expPrepare and getCsvFilesFromBuffer return the stored files instead of exporting
 * again. Subclasses supply the querying through expData, getScopeSql and the column-metadata
 * methods, and use the mask methods to rewrite values by column.
 */
package com.hh.frame.dbmg.exp.data;

import com.hh.frame.common.base.BuzType;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.db.lob.LobDbRead;
import com.hh.frame.dbmg.ExpFileUtil;
import com.hh.frame.dbmg.base.AbsMg;
import com.hh.frame.dbmg.base.MgVar;
import com.hh.frame.dbmg.exp.data.wr.AbsDataWriter;
import com.hh.frame.dbmg.exp.data.wr.Data2CsvWriter;
import com.hh.frame.dbmg.exp.data.wr.Data2InsertWriter;
import com.hh.frame.dbmg.exp.data.wr.Data2XlsWriter;
import com.hh.frame.mask.HHMaskTool;
import com.hh.frame.mask.LobMaskTool;
import com.hh.frame.mask.MaskTool;
import com.hh.frame.mask.plugin.Constant;

import java.io.CharArrayReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 数据库的导入导出管理
 */
 
public abstract class AbsExpData extends AbsMg
{
    /**一个数据文件中记录行数 */
    protected int linePerFile = 10000;
    protected String select;
    /**
     * The count of rows exported so far. mvTmpFile persists it to lineStatusFile, and
     * readCurrentLine reads it back.
     */
    protected long currentRow = 0L;
    /**出错记录文件 */
    protected File errFile = null;
    /**记录临时csv文件 */
    protected File csvTmp = null;
    /**记录临时dat文件 */
    protected File dataTmp = null;
    /**记录抽取完成文件   此文件存在的时候，不可以继续追加数据*/
    protected File perfectFile = null;
    /**记录元数据*/
    protected File metaFile = null;
    /**记录当前抽取数据状态文件 */
    protected File lineStatusFile = null;
    protected AbsDataWriter writer;
    /**
     * The number of the last finished data file. The next roll-over creates the file numbered one
     * higher.
     */
    protected int csvFileNum = 0;
    protected List<File> csvFiles;
    protected List<Enum<?>> queryTypeList= null;
    protected List<String> colNames = null;
    /**
     * Reset to 0 each time mvTmpFile starts a new temporary file.
     */
    protected long dataPos = 0;
    /**
     * The running statement, kept so cancelPs can cancel it from outside the export loop.
     */
    protected Statement ps = null;
    protected boolean isExpTitle = false;
    protected boolean doSuc = false;
    /**每次从数据库中抓取的数据量 */
    protected int fetchSize = 100;
    protected Map<String,Object[]> maskRule = null;
    protected int maskSeed = 100;
    /**
     * Caches one mask tool per column name. The clob and blob paths store LobMaskTool instances
     * here and the text path stores MaskTool or HHMaskTool instances, and each path casts what it
     * finds, so one column must keep to a single kind of rule.
     */
    protected Map<String,Object> maskToolMap = new HashMap<String, Object>();
    protected ExpEnum expEnum = ExpEnum.csv;
    protected String insertVm;

    protected LobDbRead lobRead;
    
    public AbsExpData(String select, File dirFile, int linePerFile, ExpEnum expEnum)
    {
        super(dirFile);
        if (expEnum != null)
        {
            this.expEnum = expEnum;
        }
        // Strips every trailing semicolon. For example, "select * from t;;" becomes "select * from
        // t".
        while (StringUtils.endsWith(select, ";"))
        {
            select = select.substring(0, select.length() - 1);
        }
        this.select = select;
        this.linePerFile = linePerFile;
        // csv keeps a tmp.dat companion next to tmp.csv. xlsx and sql use a single tmp file named
        // after the format.
        if (this.expEnum == ExpEnum.csv)
        {
            this.dataTmp = new File(dirFile.getAbsolutePath() + "/" + MgVar.EXP_TMP_DAT);
            this.csvTmp = new File(dirFile.getAbsolutePath() + "/" + MgVar.EXP_TMP_CSV);
            writer = getWriter();
        }
        else if (this.expEnum == ExpEnum.xlsx)
        {
            this.csvTmp = new File(dirFile.getAbsolutePath() + "/tmp." + expEnum.name());
            writer = getWriter();
        }
        else if (this.expEnum == ExpEnum.sql)
        {
            // The sql writer needs insertVm, which is only assigned by the String constructor
            // after this one returns, so the writer stays null here until that constructor creates
            // it.
            this.csvTmp = new File(dirFile.getAbsolutePath()+ "/tmp." + expEnum.name());
        }
        this.perfectFile = new File(dirFile.getAbsolutePath() + "/" + MgVar.PERFECT_LOG);
        this.errFile = new File(dirFile.getAbsolutePath() + "/" + MgVar.ERR_LOG);
        this.metaFile = new File(dirFile.getAbsolutePath() + "/" + MgVar.EXP_META_FILE);
        this.lineStatusFile = new File(dirFile.getAbsolutePath() + "/" + MgVar.EXP_LINE_STATUS_FILE);
        info = new ExpDataInfo();
    }
    public AbsExpData(String select, File dirFile, int linePerFile, String insertVm)
    {
        this(select, dirFile, linePerFile, ExpEnum.sql);
        this.insertVm = insertVm;
        // Built here rather than in the delegated constructor, so that getWriter sees the insertVm
        // assigned on the line above.
        writer = getWriter();
    }
    /**
     * Has an effect only when the writer is a Data2InsertWriter. Other formats ignore it.
     */
    public void setnStart(int nStart)
    {
        if (writer instanceof Data2InsertWriter)
        {
            ((Data2InsertWriter)writer).setnStart(nStart);
        }
    }
    public void setnStep(int nStep)
    {
        if (writer instanceof Data2InsertWriter)
        {
            ((Data2InsertWriter)writer).setnStep(nStep);
        }
    }
    public void setExpTitle()
    {
        isExpTitle = true;
    }
    public File getPerfectFile()
    {
        return perfectFile;
    }
    public boolean getDoSuc()
    {
    	return doSuc;
    }
    public File getLineStatusFile()
    {
        return lineStatusFile;
    }
    public int getFetchSize()
    {
        return fetchSize;
    }
    public void setFetchSize(int fetchSize)
    {
        this.fetchSize = fetchSize;
    }
    public File getMetaFile()
    {
        return metaFile;
    }
    /**
     * @param top 只抓取的上限
     */
    public abstract List<File> expData(Connection con, long top);
    
    protected abstract String getScopeSql(String sql , long from , long to) throws Exception;
    public abstract void setColNameAndType(ResultSetMetaData meta) throws SQLException, IOException;
    protected abstract void setColNameAndTypeFromMetaFile() throws IOException;
    public List<Enum<?>> getSelTypes()
    {
        return this.queryTypeList;
    }
    public List<String> getColNames()
    {
        return this.colNames;
    }
    
    /**
     * 关闭语句连接
     * 
     * @throws SQLException
     */
    public void cancelPs() throws SQLException
    {
        // A failed cancel is printed and swallowed so that close still runs. A failure from close
        // itself propagates to the caller.
        if (this.ps != null && !this.ps.isClosed())
        {
            try
            {
                this.ps.cancel();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
            this.ps.close();
        }
    }
    
    /**
     * Returns true when work can proceed and false after recording an exception in info. When
     * perfect.log exists, it only collects the existing files and returns without preparing the
     * writer. Otherwise it clears leftover temporary and log files and rolls back any last file
     * that the saved row count does not cover.
     */
    protected boolean expPrepare()
    {
    	//判断文件是已经存在，如果存在表示已经有导出的内容了
    	if (perfectFile.exists())
    	{
    		if(dirFile.exists())
    		{
    			csvFiles = ExpFileUtil.getFiles(dirFile, this.expEnum);
    		}
    		else
    		{
	    		csvFiles = new ArrayList<File>();
    		}
    		return true;
    	}
        jobStatus = JobStatus.RUNNING;
        try
        {
            if (!dirFile.exists())
            {
                FileUtils.forceMkdir(dirFile);
            }
            currentRow = readCurrentLine();
            //删除临时文件
            FileUtils.deleteQuietly(csvTmp);
            FileUtils.deleteQuietly(dataTmp);
            FileUtils.deleteQuietly(errFile);
            FileUtils.deleteQuietly(perfectFile);
            
            File lastCsv = ExpFileUtil.getLastFile(dirFile, this.expEnum);
            FileUtils.deleteQuietly(lineStatusFile);
            FileUtils.write(new File(this.dirFile.getAbsolutePath() + "/" + MgVar.NULL_FLAG_FILE), this.getNullFlag(), "UTF-8");
            if (lastCsv != null)
            {
                // Takes the file number from its name, so "3.csv" gives 3. A name whose part
                // before the last dot is not an integer throws, and expPrepare returns false.
                csvFileNum = Integer.valueOf(StringUtils.substringBeforeLast(lastCsv.getName(), "."));
            }
            // Example with linePerFile 10000: if the last file is 3.csv and the saved count is
            // 25000, then 30000 > 25000, so 3.csv and 3.dat are deleted, csvFileNum becomes 2, and
            // the count is reset to 20000 and saved again. With no last file, csvFileNum stays 0
            // and nothing is deleted.
            if ((long) csvFileNum * linePerFile > this.currentRow)
            {
                //删除csv文件
                FileUtils.forceDelete(lastCsv);
                //删除dat文件
                File lastDatFile = new File(lastCsv.getParent() + File.separator + csvFileNum
                    + ".dat");
                if (lastDatFile.exists())
                {
                    FileUtils.forceDelete(lastDatFile);
                }
                csvFileNum--;
                currentRow = (long) csvFileNum * linePerFile;
                FileUtils.writeStringToFile(lineStatusFile, this.currentRow + "", "UTF-8", false);
            }
            csvFiles = ExpFileUtil.getFiles(dirFile, this.expEnum);
            // Opens the writer on the temporary file for the rows about to be exported.
            writer.initWriterFile(csvTmp);
            return true;
        }
        catch (Exception e)
        {
            this.info.addErr(e);
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Returns null when top is 0 or less, or when fewer than top rows are stored, so the caller
     * must query the database instead. A failed copy of the last rows is thrown to the caller.
     */
    protected List<File> getCsvFilesFromBuffer(long top) throws Exception
    {
    	if(perfectFile.exists())
    	{
    		return csvFiles;
    	}
        // After the perfect.log check, this is reached only for an unfinished export whose saved
        // count already covers top.
        if (currentRow < top || top <= 0)
        {
            return null;
        }
        List<File> bufCsvFiles = new ArrayList<File>();
        int count = 1;
        long lineNum = 0;
        // Example with linePerFile 10000 and top 25000: 1.csv and 2.csv are listed, the loop stops
        // at count 3 because 30000 > 25000, and lineNum ends at 20000.
        for (; linePerFile * count <= top; count++)
        {
            bufCsvFiles.add(new File(dirFile, count + "." + this.expEnum.name()));
            lineNum = linePerFile * count;
        }
        // In that example, 3.csv and the remaining 5000 rows go to writer.appendLines, and csvTmp,
        // which expPrepare opened the writer on, is listed last. A top of exactly 20000 needs no
        // partial file.
        if (lineNum < top)
        {
            File next = new File(dirFile, count + "." + this.expEnum.name());
            try
            {
                writer.appendLines(next, top - lineNum);
            }
            finally
            {
                // The writer is closed in finally so the partial file is complete before it is
                // returned, even when appendLines throws.
                try
                {
                    if (writer != null)
                    {
                        writer.close();
                    }
                }
                catch (Exception e)
                {
                    this.info.addErr(e);
                    e.printStackTrace();
                }
            }
            bufCsvFiles.add(csvTmp);
        }
        jobStatus = JobStatus.DONE;
        return bufCsvFiles;
    }
    
    /**
     * Closes the writer so the temporary file is complete before it is renamed to the next number.
     * FileUtils.moveFile throws if that numbered file already exists.
     */
    protected void mvTmpFile() throws Exception
    {
        writer.close();
        //把csv.tmp文件移动为csv文件
        csvFileNum++;
        File newCsv = new File(dirFile.getAbsolutePath() + "/" + csvFileNum + "." + this.expEnum.name());
        FileUtils.moveFile(csvTmp, newCsv);
        csvFiles.add(newCsv);
        //把dat.tmp文件移动为dat文件
        if (dataTmp != null && dataTmp.exists())
        {
            // An empty dat file is deleted instead of kept, so a numbered .dat exists only when it
            // has content.
            if (dataTmp.length() != 0)
            {
                File newData = new File(dirFile.getAbsolutePath() + "/" + csvFileNum + ".dat");
                FileUtils.moveFile(dataTmp, newData);
            }
            else
            {
                FileUtils.forceDelete(dataTmp);
            }
        }
        dataPos = 0;
        // 记录当前写到哪个文件的哪一行
        writer.initWriterFile(csvTmp);
        // Saves the row count only after the numbered file is in place, so a restart never counts
        // rows from a file that was not moved.
        FileUtils.writeStringToFile(lineStatusFile, currentRow + "", "UTF-8");
        // Each new file starts with the header row again when titles are on.
        if (this.isExpTitle)
        {
            appendColNames(writer, this.colNames);
        }
    }

    /**
     * A file whose content is not a number throws NumberFormatException, which expPrepare records
     * as a failure.
     */
    protected long readCurrentLine() throws IOException
    {
        if (lineStatusFile.exists())
        {
            String rowCount = FileUtils.readFileToString(lineStatusFile, "UTF-8");
            return Long.parseLong(rowCount);
        }
        return this.currentRow;
    }
    
    @Override
    public ExpDataInfo getInfo()
    {
    	((ExpDataInfo)this.info).setCurrentRow(currentRow);
    	((ExpDataInfo)this.info).setSelect(select);
    	((ExpDataInfo)this.info).setLinePerFile(linePerFile);
    	((ExpDataInfo)this.info).setExpBytes(dirFile.exists()?FileUtils.sizeOf(dirFile):0);
    	return (ExpDataInfo)info;
    }
	/**
	 * maskRule maps a column name to {BuzType, param}, and for BuzType.others also to the plugin
	 * directory and the plugin class name. maskSeed is passed to every mask tool built afterwards.
	 */
	public void setMaskRule(Map<String, Object[]> maskRule, int maskSeed)
	{
		this.maskRule = maskRule;
		this.maskSeed = maskSeed;
	}
	/**
	 * topStop and receStop both skip the result file, so an export stopped early leaves neither
	 * perfect.log nor error.log. With no error message, perfect.log marks the export complete for
	 * expPrepare. Any failure while closing is recorded, and the job is still marked DONE.
	 */
	protected void doClose(ResultSet rs , boolean topStop)
	{
        try
        {
            this.info.addInfo("正在关闭数据集...");
            if (rs != null)
            {
                rs.close();
            }
            cancelPs();
            this.info.addInfo("完成关闭数据");
            if (!topStop && !receStop)
            {
                if (StringUtils.isBlank(this.getErrMsg()))
                {
                    FileUtils.writeStringToFile(perfectFile, this.getInfo().toString(), "UTF-8", false);
                }
                else
                {
                    FileUtils.writeStringToFile(errFile, this.getInfo().toString(), "UTF-8", false);
                }
            }
            if (writer != null)
            {
                writer.close();
            }
            if (this.lobRead != null)
            {
            	this.lobRead.close();
            	this.lobRead = null;
            }
            jobStatus = JobStatus.DONE;
        }
        catch (Exception e)
        {
        	jobStatus = JobStatus.DONE;
            this.info.addErr(e);
        }
        ps = null;
	}
    protected void appendColNames(AbsDataWriter writer, List<String> values) throws Exception
    {
    	// The sql format writes no header row. The other formats write one field per column name,
    	// then end the line.
    	if (this.expEnum != ExpEnum.sql)
    	{
	        for (String s : values)
	        {
	            writer.appendField(null, null, s);
	        }
	        writer.endLine();
    	}
    }
    /**
     * Returns the value unchanged when there are no rules or the column has none. Each column
     * builds its tool on first use and reuses it afterwards. Any exception while masking is
     * printed, and the masked value becomes null.
     */
    protected String maskValue(String value, String colName)
    {
		if (maskRule == null || maskRule.size() == 0)
		{
			return value;
		}
    	if (maskRule.keySet().contains(colName))
    	{
        	Object[] objs = maskRule.get(colName);
			BuzType type = (BuzType) objs[0];
			String param = (String) objs[1];
			try
			{
				if (type == BuzType.others)
				{
					String otherPluginDir = (String) objs[2];
					String otherPluginClassName = (String) objs[3];
					HHMaskTool mt = null;
					if (maskToolMap.containsKey(colName))
					{
						mt = (HHMaskTool) maskToolMap.get(colName);
					}
					else
					{
						mt = new HHMaskTool(otherPluginDir, otherPluginClassName, param);
						maskToolMap.put(colName, mt);
					}
					Object v = mt.mask(value);
					return v != null ? v.toString() : null;
				}
				else
				{
					MaskTool mt = null;
					if (maskToolMap.containsKey(colName))
					{
						mt = (MaskTool) maskToolMap.get(colName);
					}
					else
					{
						mt = new MaskTool(type, maskSeed, param);
						maskToolMap.put(colName, mt);
					}
					return mt.mask(value);
				}
			}
			catch (Exception e)
			{
				System.out.println(colName + "        " + type);
				e.printStackTrace();
				return null;
			}
    	}
    	else
    	{
    		return value;
    	}
    }
    /**
     * clob rules mask the reader as a stream. A blob rule on a character column replaces the value
     * with a fixed message. constant rules take the Constant plugin's output. Any other rule reads
     * the whole reader into memory and goes through maskValue. Failures return null.
     */
    protected Reader maskReaderValue(Reader value, String colName)
    {
		if (maskRule == null || maskRule.size() == 0)
		{
			return value;
		}
    	if (maskRule.keySet().contains(colName))
    	{
        	Object[] objs = maskRule.get(colName);
			BuzType type = (BuzType) objs[0];
			String param = (String) objs[1];
			try
			{
				if (type == BuzType.clob)
				{
					if (maskToolMap.containsKey(colName))
					{
						LobMaskTool mt = (LobMaskTool) maskToolMap.get(colName);
						return mt.expReaderMask(value);
					}
					else
					{
						LobMaskTool mt = new LobMaskTool(param, false, maskSeed);
						maskToolMap.put(colName, mt);
						return mt.expReaderMask(value);
					}
				}
				else if(type == BuzType.blob)
				{
					String str = "clob类型数据不支持blob脱敏插件";
					return new CharArrayReader(str.toCharArray());
				}
				else 
				{
					String v = null;
					if (type == BuzType.constant)
					{
						Constant c = new Constant();
						c.init(param);
						v = c.mask("");
					}
					else
					{
						v = maskValue(IOUtils.toString(value), colName);
					}
					return v == null?null:new CharArrayReader(v.toCharArray());
				}
			}
			catch (Exception e)
			{
				System.out.println(colName + "        " + type);
				e.printStackTrace();
				return null;
			}
    	}
    	else
    	{
    		return value;
    	}
    }
    protected InputStream maskInputstreamValue(InputStream value, String colName)
    {
		if (maskRule == null || maskRule.size() == 0)
		{
			return value;
		}
		// This charset turns bytes into text and back on the non-blob paths. gbk is used only when
		// the exporter is an OraExpDataTool.
		String charset = "utf-8";
		if (this instanceof OraExpDataTool)
		{
			charset = "gbk";
		}
		
		if (maskRule.keySet().contains(colName))
		{
			Object[] objs = maskRule.get(colName);
			BuzType type = (BuzType) objs[0];
			String param = (String) objs[1];
			try
			{
				// Mirrors maskReaderValue for binary columns. blob rules stream through a
				// LobMaskTool built in binary mode, and a clob rule yields a fixed message instead
				// of the data.
				if (type == BuzType.blob)
				{
					if (maskToolMap.containsKey(colName))
					{
						LobMaskTool mt = (LobMaskTool) maskToolMap.get(colName);
						return mt.expInputStreamMask(value);
					}
					else
					{
						LobMaskTool mt = new LobMaskTool(param, true, maskSeed);
						maskToolMap.put(colName, mt);
						return mt.expInputStreamMask(value);
					}
				}
				else if (type == BuzType.clob)
				{
					String str = "blob类型数据不支持clob脱敏插件";
					return IOUtils.toInputStream(str, charset);
				}
				else
				{
					String v = null;
					if (type == BuzType.constant)
					{
						Constant c = new Constant();
						c.init(param);
						v = c.mask("");
					}
					else
					{
						v = maskValue(IOUtils.toString(value, charset), colName);
					}
					return v == null ? null : IOUtils.toInputStream(v, charset);
				}
			}
			catch (Exception e)
			{
				System.out.println(colName + "        " + type);
				e.printStackTrace();
				return null;
			}
		}
		else
		{
			return value;
		}
    }
    
    /**
     * Each writer receives the null marker current at construction. Any other format gets no
     * writer.
     */
    private AbsDataWriter getWriter()
    {
      	if (this.expEnum == ExpEnum.csv)
    	{
    		return new Data2CsvWriter(this.null_flag);
    	}
    	else if (this.expEnum == ExpEnum.sql)
    	{
    		return new Data2InsertWriter(insertVm, this.null_flag);
    	}
    	else if (this.expEnum == ExpEnum.xlsx)
    	{
    		return new Data2XlsWriter(this.null_flag);
    	}
    	return null;
    }
    /**
     * Changes nothing when the new marker is null or there is no writer yet. Otherwise it updates
     * both the stored marker and the writer, so the two stay equal.
     */
    @Override
    public void setNullFlag(String nullFlag)
    {
    	if (nullFlag != null && writer != null)
    	{
    		super.setNullFlag(nullFlag);
    		writer.setNullFlag(nullFlag);
    	}
    }
}
