/*
 * Clears cached book text plus temp, info, log and data cache folders under the current and old
 * common directories, keeping book folders the shelf database still lists.
 */
package com.garrenor.lib;

import com.garrenor.yuexinba.DBHelper;

import java.io.File;

public class CacheUtils
{

	public static void clearTxtCache()
	{
		delInvalidBook(FileUtils.getTxtDir());
		//临时文件夹
		AppUtils.delAllFile(FileUtils.getCommonRootDir() + "temp/");
		AppUtils.delAllFile(FileUtils.getOldCommonDir() + "temp/");
		AppUtils.delAllFile(FileUtils.getCommonRootDir() + "info/");
		AppUtils.delAllFile(FileUtils.getCommonRootDir() + "logs/");

		AppUtils.delAllFile(FileUtils.getOldCommonDir() + "logs/");
		AppUtils.delAllFile(FileUtils.getOldCommonDir() + "info/");
		AppUtils.delAllFile(FileUtils.getOldCommonDir() + "dataCache/");
	}

	//无效书籍文件夹
	private static void delInvalidBook(String path)
	{
		File file = new File(path);
		if (file.isDirectory())
		{
			String[] tempList = file.list();
			int num = tempList.length;
			for (int i = 0; i < num; i++)
			{
				String dir = tempList[i];
				if (dir != null && dir.startsWith("sq"))
				{
					try
					{
						// Only folders whose names start with "sq" are checked. A result of 0
						// means not on the shelf. Any error in the lookup or the delete leaves
						// that folder and moves on.
						int isShelf = DBHelper.getInstance().isExistShelf(dir);
						if (isShelf == 0)
						{
							//不在书架上的，删除
							AppUtils.delAllFile(path + dir + "/");
						}
					} catch (Throwable e)
					{
					}
				}
			}
		}
	}
}
