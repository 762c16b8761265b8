/*
 * Holds the settings of one dynamic module and builds it. makeItAsDynamicModule calls makeIt,
 * which first runs chkJarResource to bring each class path jar up to date, then creates a
 * ShareClassLoader over the class paths, loads the module class through that loader and calls its
 * constructor by reflection. doInitScript then runs the optional script against the new module.
 * Jar upkeep works per class path in two steps: a sibling ".lastest" file is copied over the jar
 * and deleted, then the resource named at the same index in jarResNames is extracted over the jar
 * when the jar is missing, empty or older than the resource. Failures while making the module are
 * logged and come back from makeIt as a message string rather than as an exception.
 */
package com.syvalor.util.loader;

import com.syvalor.exp.ExpContext;
import com.syvalor.exp.Expression;
import com.syvalor.exp.Parser;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.stream.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileLock;

/**
 * 动态模块配置，允许有多个路径，所以可以有多个jar
 */
public class DynamicModuleCfg
{
    /**
     * 模块名称
     */
    private String moduleName;
    
    /**
     * 模块的实现类，为null时，使用DynamicModule
     */
    private String moduleClass;
    
    /**
     *  父类加载，可以为null
     */
    private ClassLoader parentClsLoader;
    
    /**
     *  类路径
     */
    private URL[] classPaths;
    
    /**
     * 是否先找父ClassLoader，默认true
     */
    private boolean parentFirst=true;
    
    /**
     * 与类路径一一对应的jar资源名称，用于创建或更新对应的jar文件
     */
    private String[] jarResNames;
    
    /**
     * 设置导出包含的类名称
     */
    private String[] exportClasses;
    
    /**
     * 导入的模块名称
     */
    private String[] importDynModNames;
    
    /**
     * 初始化脚本
     */
    private String initScript;
    
    /**
     * @param moduleName：模块名称   
     * @param moduleClass：模块的实现类，为null时，使用DynamicModule
     * @param classPaths：类路径           
     * @param exportClasses：设置导出包含的类名称
     * @param importModules：导入定义模块;       
     */
    public DynamicModuleCfg(String moduleName
           ,String moduleClass
           ,String[] classPaths
           ,String[] exportClasses
           ,String[] importModules)
    {
        this.moduleName=moduleName;
        this.moduleClass=moduleClass;
        this.exportClasses=exportClasses;
        this.importDynModNames=importModules;
        // Each path string becomes a file URL through File.toURL, in the same order, so index i
        // here lines up with jarResNames[i]. A malformed path aborts construction with a
        // RuntimeException, and a null array gives an empty URL array rather than null.
        if(classPaths!=null)
        {
            URL[] cp=new URL[classPaths.length];
            int pos=0;
            File tmpFile;
            for(String cpTmp:classPaths)
            {   
                tmpFile=new File(cpTmp);
                try
                {
                    cp[pos++]=tmpFile.toURL();
                }
                catch (MalformedURLException e)
                {
                    throw new RuntimeException(e);
                }   
            }
            this.classPaths=cp;
        }
        else
        {
            this.classPaths=new URL[0];
        }
    }
    

    /**
     * 模块构造创建的参数    
     * @return   
     */
    protected Object getModuleArguments()
    {
        // Supplies the third argument of the module constructor called in makeIt. It returns null
        // here, and a subclass can override it to hand its own data to the module class.
        return null;
    }
    
    /**
     * Copies the bytes of newFile over oldFile and deletes newFile only when both the copy and the
     * close of the output succeeded, so a failed replacement leaves the upgrade file for the next
     * check. Missing or unopenable files are only logged as warnings and nothing is thrown to the
     * caller.
     */
    private void replaceLastestJar(File oldFile,File newFile,AbstractLogger logger)
    {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        boolean repOk=false;
        try
        {
            try
            {
                fis = new FileInputStream(newFile);
            }
            catch (FileNotFoundException e)
            {
                String msg=new StringBuilder().append("not found the lastest jar file[")
                        .append(newFile.toString()).append("]").toString();
                AbstractLogger.warnMsg(logger, msg);
                return;
            }
            try
            {
                // Opening without append truncates oldFile at once, and the copy below refills it
                // from newFile.
                fos = new FileOutputStream(oldFile);
            }
            catch (FileNotFoundException e)
            {
                String msg=new StringBuilder().append("not found the jar file[")
                        .append(oldFile.toString()).append("]").toString();
                AbstractLogger.warnMsg(logger, msg);
                return;
            }
            try
            {
                StreamUtil.inputStreamMoveOutputStream(fis, fos);
                String msg="replace jar file using the lastest ok!";
                AbstractLogger.warnMsg(logger, msg);
                repOk=true;
             }
             catch (Exception e)
             {
                String msg="replace jar file using the lastest error!";
                AbstractLogger.errorMsg(logger, msg,e);
             }
             finally
             {
                 if(fos!=null)
                 {
                     try
                    {
                        fos.close();
                    }
                    catch (IOException e)
                    {
                        // A failed close may mean the bytes never reached the file, so it counts
                        // as a failed replacement and newFile is kept.
                        repOk=false;
                        String msg="replace jar file using the lastest,close stream error!";
                        AbstractLogger.errorMsg(logger, msg,e);
                    }
                 }
             }
        }
        finally
        {
            if(fis!=null)
            {
              try
            {
                fis.close();
            }
            catch (IOException e)
            {
                //ignore
            }
              // This check sits inside fis!=null, which holds whenever a copy was attempted,
              // because fis is opened before fos.
              if(repOk)
              {
                  //删除掉lastest.jar文件
                  newFile.delete(); 
              }
            }
        }
    }
    
    /**
     * 检测jar文件，必要时用lastest文件或jar资源更新它
     * @param logger：日志对象
     */
    private void chkJarResource(AbstractLogger logger)
    {
        
        // A null or empty class path means there is no jar to check, so the method does nothing.
        if(classPaths!=null&&classPaths.length>0)
        {
            String fileName;
            File file;
            int jarResPos=0;
            String resName;
            // jarResNames may be null or shorter than classPaths. jarResPos advances only while
            // names remain, so it follows i, and class paths past the end of the names get a null
            // name.
            int jarResNamesLen=jarResNames==null?0:jarResNames.length;
            for (int i=0;i<classPaths.length;i++)
            {
                  // getFile takes the path part of the file URL built in the constructor and turns
                  // it back into a File.
                  fileName=classPaths[i].getFile();
                  file=new File(fileName);
                  if(file.exists())
                  {
                      //增量变更包的检查，能替换则替换，替换的升级文件也必须放在jar同一目录
                      String newFileName=fileName+".lastest";
                      // For a jar at /mods/a.jar the upgrade file must be /mods/a.jar.lastest. It
                      // is applied before the resource check, so the time comparison below sees
                      // the modification time of the replaced jar.
                      File newFile=new File(newFileName);
                      if(newFile.exists())
                      {
                          replaceLastestJar(file, newFile,logger);
                      }
                  }
                  //设置了资源名称，则当资源存在再检测，最后更新jar资源,true：更新
                  boolean extractJar=false;
                  resName=jarResNamesLen>jarResPos?jarResNames[jarResPos++]:null;
                  // A null or empty name ends the whole loop through the else branch. Later class
                  // paths are then checked neither for ".lastest" files nor for resources.
                  if(resName!=null&&resName.length()>0)
                  {
                      //获取加载此类所在的ClassLoader
                      URL resUrl=this.getClass().getClassLoader().getResource(resName);
                      // The resource is looked up first in the loader of this class and then in
                      // the thread context loader. If neither has it, the error is logged and the
                      // loop moves on to the next class path.
                      if(resUrl==null)
                      {
                          //找不到jar文件，则用当前线程的ClassLoader来查找
                          resUrl=Thread.currentThread().getContextClassLoader().getResource(resName);
                          if(resUrl==null)
                          {
                              String msg=new StringBuilder().append("not found module[")
                                      .append(moduleName).append("] jar resource[").append(resName)
                                      .append("]").toString();
                              AbstractLogger.errorMsg(logger, msg);
                              continue;
                          }
                      }
                      //检查jar文件
                      if(file.exists()&&file.length()>0)
                      {
                              long modTime=file.lastModified();
                              long resModTime=0;
                              try
                            {
                                resModTime=CommonUtil.getResourceTime(resUrl);
                                // Example: a jar modified at 1000 ms with a resource time of 2000
                                // ms gives extractJar true, so the jar is overwritten, while equal
                                // times keep the jar. If the resource time cannot be read, the
                                // entry is skipped without extracting.
                                extractJar=resModTime>modTime;
                            }
                            catch (IOException e1)
                            {
                                String msg=new StringBuilder().append("get module[")
                                        .append(moduleName).append("] jar resource[").append(resName)
                                        .append("] time error").toString();
                                AbstractLogger.errorMsg(logger, msg,e1);
                                continue;
                            }
                              if(extractJar)
                              {
                                  String msg=new StringBuilder().append("module[").append(moduleName).append("] jar file[")
                                                 .append(file.toString()).append("](").append(modTime).append(")")
                                                 .append(" is not lastest,so override it using jar resource(")
                                                 .append(resModTime).append(")!").toString();
                                 AbstractLogger.warnMsg(logger, msg);
                              }
                              else
                              {
                                   String msg=new StringBuilder().append("module[")
                                           .append(moduleName).append("] jar file[")
                                           .append(file.toString()).append("](").append(modTime).append(")")
                                           .append(" is lastest![jar resource(").append(resModTime).append(")]").toString();
                                   AbstractLogger.warnMsg(logger, msg);
                              }
                      }
                      else
                      {
                          //检测目录，父目录不存在，则创建
                         File parentFile=file.getParentFile();
                         // A missing or empty jar is forced to be rewritten from the resource. Its
                         // parent directory is created first so that the FileOutputStream below
                         // can create the file.
                         if(!parentFile.exists())
                         {
                             //进行创建目录
                             parentFile.mkdirs();
                         }
                         //强制更新
                         extractJar=true;
                         String msg=new StringBuilder().append("module[").append(moduleName).append("] jar file[")
                                         .append(file.toString()).append("] is not exist!,so create it!").toString();
                         AbstractLogger.warnMsg(logger, msg);
                      }
                      // For extraction the resource is reopened as a stream, searching the loaders
                      // in the same order as the lookup above. If it still cannot be opened, the
                      // entry is skipped without a log message.
                      if(extractJar)
                      {
                          //进行覆盖写文件
                          //优先查找本类的ClassLoader，再查找线程的ClassLoader
                          InputStream resIs=this.getClass().getClassLoader().getResourceAsStream(resName);
                          if(resIs==null)
                          {
                              //找不到jar文件，则用当前线程的ClassLoader来查找
                              resIs=Thread.currentThread().getContextClassLoader().getResourceAsStream(resName);
                              if(resIs==null)
                              {
                                  //找不到jar资源，则跳过
                                  continue;
                              }
                          }
                          try
                          {
                              FileOutputStream fos=null;
                              try
                            {
                                // Append mode opens the file without truncating it, so the
                                // existing jar is cut only after the lock below is held. If no
                                // lock is obtained, the old contents stay intact.
                                fos=new FileOutputStream(file,true);
                            }
                            catch (FileNotFoundException e1)
                            {
                                String msg=new StringBuilder().append("create or override module[")
                                                   .append(moduleName).append("] jar file[")
                                                   .append(file.toString()).append("] error").toString();
                                AbstractLogger.errorMsg(logger, msg,e1);
                                continue;
                            }
                              try
                              {
                                  try
                                  {
                                        //在写之前，尝试对jar文件加写锁定
                                      FileLock fileLock=fos.getChannel().tryLock();
                                      // tryLock does not wait. A null lock means another program
                                      // holds an overlapping lock, and the write is skipped with
                                      // an error log. An overlapping lock held inside this JVM
                                      // throws instead, and that lands in the catch below.
                                      if(fileLock!=null)
                                      {
                                          try
                                          {
                                              // Truncation happens only under the lock, and the
                                              // resource bytes then fill the file from offset
                                              // zero.
                                              fos.getChannel().truncate(0);
                                              //将jar资源数据写入文件
                                              StreamUtil.inputStreamMoveOutputStream(resIs, fos);
                                          }
                                          finally
                                          {
                                              //解锁
                                              fileLock.release();
                                          }
                                      }
                                      else
                                      {
                                          String msg=new StringBuilder().append("lock module[")
                                                 .append(moduleName).append("] jar file[")
                                                 .append(file.toString()).append("] failed!don't write data!").toString();
                                         AbstractLogger.errorMsg(logger, msg); 
                                      }
                                  }
                                  catch(Exception ex)
                                  {
                                      String msg=new StringBuilder().append("lock&write data to module[")
                                              .append(moduleName).append("] jar file[")
                                              .append(file.toString()).append("] error!").toString();
                                      AbstractLogger.errorMsg(logger, msg);
                                  }
                              }
                              finally
                              {
                                  try
                                  {
                                    fos.close();
                                  }
                                  catch (IOException e)
                                  {
                                      // A failure to close the jar file is rethrown as a
                                      // RuntimeException, while the other errors in this method
                                      // are only logged.
                                      throw new RuntimeException(e);
                                  }
                              }
                          }
                          finally
                          {
                              try
                            {
                                // The resource stream is closed whatever happened to the file,
                                // including when the continue above leaves the iteration early,
                                // because continue inside try still runs this finally.
                                resIs.close();
                            }
                            catch (IOException e)
                            {
                                //ignore
                            } 
                          } 
                      }//    if(extractJar)
                      
                  }
                  else
                  {
                      break;
                  }
            }
        }
        
    }
    
    /**
     * 创建动态模块
     * @param logger
     * @return    
     */
    public DynamicModule makeItAsDynamicModule(AbstractLogger logger,boolean throwErr)
    {
        // makeIt returns either the module or an error message string. Only a module gets the init
        // script. With throwErr true the message text becomes the exception message; otherwise
        // null is returned.
        Object obj=makeIt(logger);
        if(obj instanceof DynamicModule)
        {
            DynamicModule dynMod=(DynamicModule)obj;
            doInitScript(logger,dynMod);
            return dynMod;
        }
        if(throwErr)
        {
            throw new RuntimeException(new StringBuilder().append("make module[")
                    .append(moduleName).append("] error:").append(String.valueOf(obj)).toString());
        }
        else
        {
            return null;
        }
    }
    
    /**
     *  创建动态模块
     * @param logger
     * @return: 成功返回一个模块DynamicModule对象，否则返回异常的错误信息
     */
    protected Object makeIt(AbstractLogger logger)
    {
        String msg=new StringBuilder().append("prepare to make module[")
                .append(moduleName).append("]......").toString(); 
        // chkJarResource runs before the loader is created, so the loader opens the jar files as
        // they are after the refresh.
        AbstractLogger.warnMsg(logger, msg);
        //检查jar是否存在
        chkJarResource(logger);

        //parentClsLoader 为null时，指定为当前线程的ClassLoader
        ClassLoader pLoader=this.getParentClsLoader();
        // With no parent loader configured, the thread context loader at the time of the call
        // becomes the parent, so builds on different threads can get different parents.
        if(pLoader==null)
        {
            pLoader=Thread.currentThread().getContextClassLoader();
        }
    
        //设置loader，不集成自己 ，只继承父ClassLoader
        ShareClassLoader shareLoader=new ShareClassLoader(getClassPaths(), pLoader,logger);
        // The loader takes the parentFirst setting and the module name. Export classes are
        // registered before any module code is loaded, so a loader that imports this one can find
        // them from the start.
        shareLoader.setParentFirst(this.parentFirst);
        shareLoader.setName(getModuleName());
        if(getExportClasses()!=null)
        {
            for(String clsName:getExportClasses())
            {
                shareLoader.addExportClass(clsName);
            }
        }
        
        Class<?> modCls;
        if(this.moduleClass!=null)
        {
            //模块实现类由模块的ClassLoader来加载
            try
            {
                // The module class is loaded through the module's own loader, so it may come from
                // the module's jars. On failure the loader is closed and the message plus the
                // exception text is returned instead of thrown.
                modCls=shareLoader.loadClass(moduleClass);
            }
            catch (ClassNotFoundException e)
            {
                msg=new StringBuilder().append("make module[").append(moduleName)
                        .append("] not found moduleClass[").append(moduleClass).append("]").toString();
                AbstractLogger.errorMsg(logger, msg,e);
                shareLoader.close();
                msg=new StringBuilder().append(msg).append(";").append(e.toString()).toString();
                return msg;
            }
        }
        else
        {
            // Without a configured module class, the base DynamicModule is built.
            modCls=DynamicModule.class;
        }
        //模块创建，设置模块加载类，设置ClassLoader
        DynamicModule dyMod;
        try
        {
            // The module class needs a public constructor taking (DynamicModuleCfg,
            // ShareClassLoader, Object). A missing constructor, a throwing constructor or a class
            // that is not a DynamicModule all end in the catch, which closes the loader and
            // returns the message.
            Constructor<?> constr=modCls.getConstructor(DynamicModuleCfg.class,ShareClassLoader.class,Object.class);
            dyMod=(DynamicModule)constr.newInstance(this,shareLoader,getModuleArguments());
        }
        catch (Exception e)
        {
            msg=new StringBuilder().append("make module[").append(moduleName).append("] instance module[")
                    .append(moduleClass).append("] error").toString();
            AbstractLogger.errorMsg(logger, msg,e);
            shareLoader.close();
            msg=new StringBuilder().append(msg).append(";").append(e.toString()).toString();
            return msg;
        }  
        msg=new StringBuilder().append("make module[").append(moduleName).append("] ok").toString();
        AbstractLogger.warnMsg(logger, msg);
        return dyMod;
    }
    
    
    /**
     * 执行初始脚本，脚本中可通过变量module访问模块
     * @param dynMod 运行模块
     * @param logger ：日志       
     */
    protected void doInitScript(AbstractLogger logger,DynamicModule dynMod)
    {
        // A null or empty script is skipped. Parse or run errors are only logged, so
        // makeItAsDynamicModule still returns the module after a failed script.
        if(initScript!=null&&initScript.length()>0)
        {
             try
            {
                Expression exp=Parser.parseExp(this.initScript);
                ExpContext context=new ExpContext();
                context.setVarValue("module", dynMod);
                exp.getResult(context);
            }
            catch (Exception e)
            {
                String msg=new StringBuilder().append("after make module[")
                        .append(moduleName).append("];execute initscript error:")
                        .append(e.getMessage()).toString(); 
               AbstractLogger.errorMsg(logger, msg,e);
            }
        }
    }

    public String getModuleName()
    {
        return moduleName;
    }


    public void setModuleName(String moduleName)
    {
        this.moduleName = moduleName;
    }


    public URL[] getClassPaths()
    {
        return classPaths;
    }


    public void setClassPaths(URL[] classPaths)
    {
        // This replaces the URLs built by the constructor. The index pairing with jarResNames used
        // by chkJarResource still applies to the new array.
        this.classPaths = classPaths;
    }



    public String[] getExportClasses()
    {
        return exportClasses;
    }


    public void setExportClasses(String[] exportClasses)
    {
        this.exportClasses = exportClasses;
    }


    public String[] getImportDynModNames()
    {
        return importDynModNames;
    }


    public void setImportDynModNames(String[] importDynModNames)
    {
        this.importDynModNames = importDynModNames;
    }


    public String getModuleClass()
    {
        return moduleClass;
    }


    public void setModuleClass(String moduleClass)
    {
        this.moduleClass = moduleClass;
    }


    public String[] getJarResNames()
    {
        return jarResNames;
    }


    public void setJarResNames(String[] jarResNames)
    {
        // Names pair by index with getClassPaths(). The first null or empty name stops jar
        // checking for that class path and for every later one.
        this.jarResNames = jarResNames;
    }

    public ClassLoader getParentClsLoader()
    {
        return parentClsLoader;
    }


    public void setParentClsLoader(ClassLoader parentClsLoader)
    {
        // makeIt reads this when it builds a loader. A null value there means the thread context
        // loader is used.
        this.parentClsLoader = parentClsLoader;
    }
    public String getInitScript()
    {
        return initScript;
    }
    public void setInitScript(String initScript)
    {
        this.initScript = initScript;
    }


    public boolean isParentFirst()
    {
        return parentFirst;
    }


    public void setParentFirst(boolean parentFirst)
    {
        // makeIt passes this to each ShareClassLoader it creates, so a change applies to the next
        // build.
        this.parentFirst = parentFirst;
    }
}
