/*
 * A class loader that lets modules share chosen classes. Each loader has a set of exported class
 * names, an ordered set of loaders it imports from, and a set of loaders that import it. loadClass
 * first looks among the imported loaders, in the order they were added, for one that exports the
 * requested name and hands the whole load to it; any other name goes to the inherited
 * ConfigurableClassLoader rules. addImportClassLoader records both directions of a link, and close
 * uses the reverse set to remove this loader from every importer before closing itself.
 */
package com.syvalor.util.loader;

import com.syvalor.util.log.AbstractLogger;

import java.net.URL;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 可在模块之间共享导出类的ClassLoader：
 * 加载类时先在导入的ClassLoader中查找导出该类的，找到则由它加载，否则按自身规则加载
 */
public class ShareClassLoader extends ConfigurableClassLoader 
{
    /**
     * 导出的类名称
     */
    private Set<String> exportClass;

    /**
     * Holds the loaders this one delegates exported classes to. CopyOnWriteArraySet keeps
     * insertion order, which decides which loader wins when several export the same name.
     */
    private Set<ShareClassLoader> importClassLoader;

    /**
     * Holds the loaders that import this one. It is filled by their addImportClassLoader calls,
     * and close walks it to undo those links.
     */
    private Set<ShareClassLoader> importedClassLoader;

    public ShareClassLoader( URL[] urls, ClassLoader parent ) 
    {
        super(urls, parent);
    }

    public ShareClassLoader( URL[] urls, ClassLoader parent,AbstractLogger logger) 
    {
        super(urls, parent,logger);
    }

    /**
     * 增加输出的类列表    
     * @param className
     */
    public synchronized void addExportClass( java.lang.String className ) 
    {
        if ( this.exportClass == null )
        {
            this.exportClass = new HashSet<String>();
        }
        this.exportClass.add( className );
    }

    protected boolean isExportClass( java.lang.String className ) 
    {
        if ( this.exportClass != null )
        {
            return this.exportClass.contains( className );
        }
        else
        {
            return false;
        }
    }


    /**
     * 清除引入的ClassLoader对象 
     *
     */
    public synchronized void clearImportClassLoader() 
    {
        if ( this.importClassLoader != null )
        {	
            this.importClassLoader.clear();
        }
    }

    /**
     * Drops only the reverse links. The importing loaders still keep this loader in their own
     * import sets.
     */
    public synchronized void clearImportedClassLoader() 
    {
        if ( this.importedClassLoader != null )
        {	
            this.importedClassLoader.clear();
        }
    }

    /**
     * 增加导入的ClassLoader，并把自己登记为它的被导入方
     * @param classLoader
     */
    public synchronized void addImportClassLoader( ShareClassLoader classLoader ) 
    {
        //保持加入时的顺序
        if ( this.importClassLoader == null )
        {
            this.importClassLoader = new CopyOnWriteArraySet<ShareClassLoader>();
        }
        // Both sides are sets, so adding the same loader twice changes neither side, and the
        // forward and reverse links stay paired.
        this.importClassLoader.add( classLoader );
        //增加自己到导入
        classLoader.addImportedClassLoader( this );
    }

    protected void addImportedClassLoader( ShareClassLoader classLoader ) 
    {
        if ( this.importedClassLoader == null )
        {
            this.importedClassLoader = new LinkedHashSet<ShareClassLoader>();
        }
        this.importedClassLoader.add( classLoader );
    }

    /**
     * Called from another loader's close to drop that loader from this loader's imports. The
     * reverse link is left for the caller to clear.
     */
    protected void removeImportClassLoader( ShareClassLoader classLoader ) 
    {
        if ( this.importClassLoader != null )
        {
            this.importClassLoader.remove( classLoader );
        }

    }

    @Override
    public synchronized void close() 
    {
        //清除自身所有导入
        clearImportClassLoader();
        //清除所有被引入
        if ( this.importedClassLoader != null )
        {
            // Each importer forgets this loader, so later loads in those importers no longer
            // delegate to a closed loader.
            for ( ShareClassLoader classLoader : importedClassLoader )
            {
                classLoader.removeImportClassLoader( this );
            }

            this.importedClassLoader.clear();
        }
        super.close();
    }

    /**
     * 获取导出该类的导入ClassLoader
     * @param className
     * @return
     */
    protected ShareClassLoader getImportClassLoadByClassName( java.lang.String className ) 
    {
        if ( this.importClassLoader != null )
        {
            // Example: imports added as B and then C, both exporting x.Y, make the name x.Y
            // resolve through B.
            for ( ShareClassLoader cld : importClassLoader )
            {
                if ( cld.isExportClass( className ) )
                {
                    return cld;
                }
            }
            return null;
        }
        else
        {
            return null;
        }
    }

    @Override
    protected synchronized Class<?> loadClass( String name, boolean resolve )throws ClassNotFoundException 
    {
        //先从导入的ClassLoader中查找导出该类的
        ShareClassLoader cld = getImportClassLoadByClassName( name );
        if ( cld == null )
        {
            // A name that no imported loader exports falls back to the inherited loading rules and
            // this loader's own URLs.
            return super.loadClass( name, resolve );
        }
        else
        {
            // Delegation calls the exporting loader's own loadClass, which first checks that
            // loader's imports, so an exported class can be resolved through a chain of imports.
            return cld.loadClass( name, resolve );
        }
    }

    @Override
    public String toString() 
    {
        // The base description is followed by the names of the imported loaders and then those of
        // the importing loaders, each name ending with a semicolon.
        String msg=super.toString();
        if ( this.importClassLoader != null )
        {
            if(importClassLoader.size()>0)
            {
                msg=msg+"importClassLoader:";
                for(ShareClassLoader scl:this.importClassLoader)
                {
                    msg=msg+scl.getName()+";";
                }
            }
        }
        if ( this.importedClassLoader != null )
        {
            if(importedClassLoader.size()>0)
            {
                msg=msg+"importedClassLoader:";
                for(ShareClassLoader scl:this.importedClassLoader)
                {
                    msg=msg+scl.getName()+";";
                }
            }
        }
        return msg;
    }

}
