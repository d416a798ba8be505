package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import app.book.model.CartItem2;
import app.book.model.PackageWriter;
import app.book.model.UploadListener;
import app.ixritra.ui.IxriTraProject;
import app.ixritra.ui.ProjectPage;
import app.belrarel.ProgressListener;
import app.storage.ImageUtils;
import java.util.Vector;
import org.w3c.dom.Node;
import photo.db.UploadSession;
import fenralix.app.dicabook.BackgroundSet;
import fenralix.app.newphotobook.IxriTraPage;

public class UploadDialog extends Dialog {

    public Context context;
    public static String statusMessage = "";
    
    public int itemType;
    
    public boolean finished = false;
    public boolean failed = false;

    public UploadListener settings;
    public String userId = "";
    
    public int count = 0;
    public int selectedIndex = -1;
    public String basketNo2 = "";

    public String errorMessage = "";
    public String errorText = "";
    
    public String logTag = "UploadDlg";
    
	public class UploadTask extends AsyncTask {

		public String currentFile = "";
		public ProgressListener callback;
		
		/**
		 * Builds the page package for one cart item and saves it under resDir. It returns false on
		 * cancel or on any page failure.
		 */
		public boolean uploadPages2(UploadSession session, CartItem2 item, String resDir) {
			try {
				if (this.isCancelled ()) {
					session.database.close();
					return false;
				}
				IxriTraProject project = item.loadProject(session);

				Vector<IxriTraPage>pages;
				
				if (!project.pageListMode) 
					pages = project.loadPages(context,false); 
				else {
					// register a background entry for every page in the page list
					int index = 1;
					// Only type 0 entries take a page number. For cover, page, page, epilog, the
					// pages get "1" and "2". Types other than 0 to 3 add no background.
					for (int j=0; j<project.pageList.size(); j++) {		

						ProjectPage projectPage = project.pageList.get(j);
						BackgroundSet.BackgroundItem item1 = new BackgroundSet.BackgroundItem();	

						if (projectPage.type == 1) {
							item1.type = "cover";
							item1.source = projectPage.background;
							item1.left = projectPage.left;
							item1.top = projectPage.top;
							item1.productName = ImageUtils.toProductName(project.productCode);

							project.backgroundSet.backgrounds.add(item1);
						}
						else if (projectPage.type == 2) {
							item1.type = "prolog";

							item1.source = projectPage.background;
							item1.left = projectPage.left;
							item1.top = projectPage.top 	;

							project.backgroundSet.backgrounds.add(item1);

						}
						else if (projectPage.type == 3) {

							item1.type = "epilog";
							item1.source = projectPage.background;
							item1.left = projectPage.left;
							item1.top = projectPage.top;

							project.backgroundSet.backgrounds.add(item1);

						}
						else if (projectPage.type == 0) {
							item1.type = "page";
							item1.source = projectPage.background;
							item1.left = projectPage.left;
							item1.top = projectPage.top;
							item1.pageNumber = String.valueOf(index);
							project.backgroundSet.backgrounds.add(item1);
							index++;

						}

					}
					
					pages = project.loadPagesFromList(context,false); 
				}


				boolean p1ok=true;
				
				PackageWriter writer = new PackageWriter(context); 	
				int count = pages.size();
				int k;
				
				for (k=0; k<count; k++) {
					
					IxriTraPage doc = pages.get(k);
					if (! doc.loaded) {
						errorMessage					 =project.title+ " ";
						errorMessage = errorMessage + ImageUtils.toDisplayName(project.productCode);
						
						
						// k is zero-based, so the first page is reported as 0.
						errorMessage += "("+k+"페이지_로딩실패)";
						errorMessage += " 포토북 업로드에 실패 하였습니다.";
						errorText =
						 "포토북 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.";
				
						session.database.close();
						// A count of -1 marks the upload as failed for the dialog.
						UploadDialog.this.count = -1;
						return false;
					}

					doc.buildPageXml( item.layoutInfo,context);
					
					// widen the cover by the extra width and shift the elements on its right half
					if((doc.type ==  1 && project.coverExtraWidth >0)||((ImageUtils.getCoverType(project.productCode, project.optionCode).toLowerCase()).equals("lf")&&(doc.type ==  1))){ 

						// Half the page width is taken before widening, so it splits the cover at
						// its original middle. With width 600 and extra width 20, a frame at x 350
						// moves to 370 and one at x 250 stays.
						float width = doc.getPageWidth()/2.0F;
						String newPageWidth = Float.parseFloat(doc.pageNode.getAttributes().getNamedItem("width").getNodeValue()) + project.coverExtraWidth + "";
						doc.pageNode.getAttributes().getNamedItem("width").setNodeValue(newPageWidth);
						for(int i=0; i<doc.pageNode.getChildNodes().getLength(); i++){				
							String filePath = "";
							String fileName = "";
							Node node = doc.pageNode.getChildNodes().item(i);
							if((node.getNodeName()).equals("image")&&node.getAttributes().getNamedItem("src").getTextContent().equals("res:background")){
								filePath = node.getAttributes().getNamedItem("filename").getNodeValue();
								// The part after the last underscore is replaced by
								// backgroundSuffix, keeping the text after its first dot as the
								// extension. "cover_a_01.jpg" becomes "cover_a_" plus the suffix
								// plus ".jpg".
								String [] filepatharr = filePath.split("_");
								String [] fileNameArr= (filepatharr[filepatharr.length-1]).split("\\.");						
								for(int j=0;j<filepatharr.length-1;j++){
									fileName = fileName+filepatharr[j] + "_";
								}
								fileName = fileName + project.backgroundSuffix+"."+fileNameArr[1];
								doc.pageNode.getChildNodes().item(i).getAttributes().getNamedItem("filename").setNodeValue(fileName);
								float newWidth =Float.parseFloat(node.getAttributes().getNamedItem("width").getNodeValue()) + project.coverExtraWidth;
								doc.pageNode.getChildNodes().item(i).getAttributes().getNamedItem("width").setNodeValue(newWidth + "");
							}
							else if((node.getNodeName()).equals("image")&&node.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")|| node.getNodeName().equals("imageFrame")	|| node.getNodeName().equals("textFrame")){

								float x = Float.parseFloat(node.getAttributes().getNamedItem("x").getNodeValue());//이미지  x 좌표	
								int angle =(int)Float.parseFloat(node.getAttributes().getNamedItem("angle").getTextContent());

								if((node.getNodeName()).equals("textFrame") &&  angle !=0){
									// Rotated text frames move by half the extra width whatever
									// side they are on.
									float newX2 = x + project.coverExtraWidth/2;//회전된 텍스트 이미지 위치 좌우반반 
									doc.pageNode.getChildNodes().item(i).getAttributes().getNamedItem("x").setNodeValue(newX2 + "");
								}
								else{
									if(x>width){
										float newX = x + project.coverExtraWidth;
										doc.pageNode.getChildNodes().item(i).getAttributes().getNamedItem("x").setNodeValue(newX + "");								

										// Child images with an x attribute move too, so they stay
										// aligned with their frame.
										for(int j=0; j<node.getChildNodes().getLength(); j++){
											//하위 image Element 의 x 값 수정 
											Node subNode = node.getChildNodes().item(j);
											if((subNode.getNodeName()).equals("image") && (subNode.getAttributes()!=null) && (subNode.getAttributes().getNamedItem("x")!=null)) {
												float x2 = Float.parseFloat(subNode.getAttributes().getNamedItem("x").getNodeValue()) + project.coverExtraWidth;
												subNode.getAttributes().getNamedItem("x").setNodeValue(x2 + "");
											}		
										}
									}
								}
							
							}
						}			
					}	
					// The page is added after the cover edits, so the package holds the widened
					// coordinates.
					p1ok = writer.addPage(doc.pageNode);
					
					
					if (! p1ok) {
						
						errorMessage					 =project.title+ " ";
						errorMessage = errorMessage + ImageUtils.toDisplayName(project.productCode);
						
						
						errorMessage += "("+k+"페이지_보관실패)";
						errorMessage += " 포토북 업로드에 실패 하였습니다.";
						errorText =
							 "포토북 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.";
				 
						session.database.close();
						UploadDialog.this.count = -1;
						return false;
					}
				}
				// The file is written only after every page has been added. resDir is joined with
				// no separator, so it must end with one.
				writer.save(resDir + "belrarel.xml");
				return true;
			} catch (Exception e) { 
				// After a cancel, the exception is dropped without a report and count is left as
				// it was.
				if (this.isCancelled ()) 
					return false;
				
				UploadDialog.reportError(UploadDialog.this, itemType, uploadMode, userId, statusMessage, e.toString() + "\n\n" + response, currentFile);			
				e.printStackTrace();
				UploadDialog.this.count = -1;
				return false;
			}
		}
	}	

    public float maxProgress;
    public float progress;
    
    public String bookInfo = "";

    public String uploadMode = "";
    public String response = "";
    
    public CartItem2 currentItem;
    

}
