/*
 * Turns a book-bag file back into zip bytes and reads one entry from them. decode2Zip3 checks for
 * a fixed header string. With it, the body is read in 128-byte blocks and one byte is dropped
 * after each. Without it, the tail described by the digits of sizes is moved to the front and its
 * separator bytes are removed. unzip2 takes that buffer and returns the named entry as an
 * in-memory stream.
 */
package com.norveza.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 书包文件工具类
 */
public class BookBagUtil {
	// 读取缓冲区大小
	private static final int BUFFER = 2048;

	/**
	 * 解码书包文件
	 * 
	 * @param path
	 *            原始路径
	 * @param sizes
	 *            各段长度组成的数字串
	 * @return 解码后的内容，失败时返回 null
	 */
	public static ByteArrayOutputStream decode2Zip3(String path, String sizes) {
		// 以防引起崩溃
		long skip = 0;
		// Three separate streams over one file: fileInTmp checks the header and reads the headered
		// form, fileIn reads only the tail, and originFileIn reads the body.
		File file = new File(path);
		FileInputStream fileIn = null;
		FileInputStream originFileIn = null;
		FileInputStream fileInTmp = null;
		ByteArrayInputStream fileInTmpByteArray = null;
		ByteArrayOutputStream byteOut = null;
		try {
			fileIn = new FileInputStream(file);
			originFileIn = new FileInputStream(file);
			fileInTmp = new FileInputStream(path);
			// 判断文件头是否为 shuqireaderbag1.0
			byte[] headBuff = new byte[128];
			// The count is ignored; a file shorter than the header leaves zero bytes in the
			// buffer, so the comparison fails and tail decoding runs.
			skip = fileInTmp.read(headBuff, 0, "shuqireaderbag1.0".length());
			String str = new String(headBuff, 0, "shuqireaderbag1.0".length());
			if (str != null && "shuqireaderbag1.0".equals(str)) {
				// 每读一块后跳过一个字节
				byteOut = new ByteArrayOutputStream();
				int readcnt = 0;
				while (true) {
					readcnt = fileInTmp.read(headBuff);
					if (-1 == readcnt)
						break;
					byteOut.write(headBuff, 0, readcnt);
					skip = fileInTmp.skip(1);
				}
				byteOut.flush();
				return byteOut;
			}

			// 没有该文件头时的解码方式
			byteOut = new ByteArrayOutputStream();
			byte[] temp = new byte[2048];
			byte[] tmpArrBytes = new byte[2048];
			byte[] tmp = new byte[2048];

			// 计算尾部长度：每个数字表示的长度再加一个分隔字节
			int length = 0;
			// Each digit is a segment length plus one separator: sizes "35" gives length
			// (3+1)+(5+1) = 10. A non-digit or a null sizes throws, and the catch returns null.
			for (int i = 0; i < sizes.length(); i++) {
				String str1 = sizes.substring(i, i + 1);
				length += Integer.parseInt(str1) + 1;
			}
			int fileLength = (int) file.length();
			// 跳到文件尾部
			skip = fileIn.skip(fileLength - length);
			// 先写入文件尾部的内容
			byteOut.write(tmpArrBytes, 0, fileIn.read(tmpArrBytes));
			// 最后一块的字节数，用于判断尾部是否全部落在最后一块中
			int tmpLeng = (int) file.length() % 2048;
			int tmpLength = 0;
			boolean isFirst = false;
			while (true) {
				tmpLength = originFileIn.read(temp);
				if (tmpLength == -1)
					break;
				// The tail lies within the last short block, so full blocks are copied whole and
				// that block loses its final length bytes.
				if (tmpLeng >= length) {
					if (tmpLength != 2048)
						// 最后一块：去掉尾部
						byteOut.write(temp, 0, tmpLength - length);
					else
						byteOut.write(temp, 0, tmpLength);
				} else {
					// The tail reaches into the block before the last, so each block is held one
					// step in tmp. Example: 4100 bytes, length 10, tmpLeng 4 gives blocks 2048,
					// 2048 and 4. The second block keeps 2042 bytes and the 4-byte block is all
					// tail, leaving 4090 = 4100 - 10.
					if (isFirst) {
						if (tmpLength != 2048) {
							// 最后一块：去掉尾部. The tail ends the previous full block by
							// length - tmpLeng bytes, so 2048 minus those are kept.
							byteOut.write(tmp, 0,
									2048 - (length - tmpLeng));
							break;
						}
						byteOut.write(tmp, 0, tmpLength);
					}
					// A copy: temp is read into again, so the held block must not share it.
					System.arraycopy(temp, 0, tmp, 0, tmpLength);
					isFirst = true;
				}
			}
			// A length that is a multiple of 2048 ends on a full block, still held: it is written
			// without the tail.
			if (tmpLeng == 0 && isFirst)
				byteOut.write(tmp, 0, 2048 - length);
			// Second pass over tail plus body: only the first 2048-byte chunk holds separators, so
			// it must contain at least length bytes.
			fileInTmpByteArray = new ByteArrayInputStream(
					byteOut.toByteArray());
			byteOut = new ByteArrayOutputStream();
			int readcnt = 0;
			int index = 0;
			boolean start = true;
			while (true) {
				readcnt = fileInTmpByteArray.read(temp);
				if (-1 == readcnt)
					break;
				if (start) {
					// 第一块：按 sizes 去掉各段之间的分隔字节
					for (int i = 0; i < sizes.length(); i++) {
						String str1 = sizes.substring(i, i + 1);
						int strLength = Integer.parseInt(str1);
						// With sizes "35": bytes 0-2 are written, byte 3 skipped, bytes 4-8
						// written and byte 9 skipped; index ends at 10, where the rest of the
						// chunk starts.
						byteOut.write(temp, index, strLength);
						index += strLength + 1;
					}
					byteOut.write(temp, index, readcnt - index);
					start = false;
				} else {
					byteOut.write(temp, 0, readcnt);
				}
			}
			// byteOut is closed in finally after either return, but closing a
			// ByteArrayOutputStream has no effect, so the returned buffer stays readable.
			return byteOut;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fileIn != null) {
					fileIn.close();
				}
				if (originFileIn != null) {
					originFileIn.close();
				}
				if (fileInTmpByteArray != null) {
					fileInTmpByteArray.close();
				}
				if (byteOut != null) {
					byteOut.close();
				}
				if (fileInTmp != null) {
					fileInTmp.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	
	/**
	 * 解压2
	 * 
	 * @param out
	 * @param type
	 * @return
	 */
	public static InputStream unzip2(ByteArrayOutputStream out, String type) {
		// out must be non-null, since this runs outside the try. The first entry whose name equals
		// type is copied whole into memory; no match or any error gives null.
		ByteArrayInputStream buis = new ByteArrayInputStream(out.toByteArray());
		ZipInputStream zis = new ZipInputStream(buis);
		ZipEntry entry;
		ByteArrayOutputStream entryOut = null;
		try {
			while ((entry = zis.getNextEntry()) != null) {
				if (entry.toString().equals(type)) {
					int count;
					byte data[] = new byte[BUFFER];
					entryOut = new ByteArrayOutputStream();
					while ((count = zis.read(data)) > 0) {
						entryOut.write(data, 0, count);
					}
					return new ByteArrayInputStream(entryOut.toByteArray());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (buis != null) {
					buis.close();
				}
				if (zis != null) {
					zis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
