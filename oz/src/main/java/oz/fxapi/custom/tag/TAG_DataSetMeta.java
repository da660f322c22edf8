/*
 * A tag that creates metadata for a named data set and records its optional master set name. It
 * registers the metadata with the page's data module and stores it under DATASETMETA, so that
 * nested field metadata tags add their fields to it.
 */
package oz.fxapi.custom.tag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import oz.fxapi.dm.FX_DataModule;
import oz.fxapi.dm.FX_DataSetMeta;

public class TAG_DataSetMeta extends BodyTagSupport
{
   private static final long serialVersionUID = -6075394892997008176L;

   private String            m_name;

   public String getName()
   {
      return m_name;
   }

   public void setName(String name)
   {
      m_name = name;
   }

   
   private String m_masterSetName;
   public String getMasterSetName()
   {
      return m_masterSetName;
   }

   public void setMasterSetName(String masterSetName)
   {
      this.m_masterSetName = masterSetName;
   }

   public int doStartTag() throws JspException
   {
      FX_DataSetMeta meta = new FX_DataSetMeta(getName());
      meta.setMasterSetName(getMasterSetName());
      
      FX_DataModule dm = (FX_DataModule) pageContext.getAttribute(TAG_Const.DATAMODULE);
      dm.addDataSetMeta(meta);
      // Each new metadata tag replaces the previous one under this key, so fields go to the most
      // recently started metadata.
      pageContext.setAttribute(TAG_Const.DATASETMETA, meta);

      return EVAL_BODY_BUFFERED;
   }
}
