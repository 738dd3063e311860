/*
 * Renders each list row as the entry's fileName, with blue text when selected and black otherwise,
 * reusing one label instance for every row.
 */
import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class AppInfoCellRenderer extends JLabel implements ListCellRenderer<AppInfo> {

	@Override
	public Component getListCellRendererComponent(JList<? extends AppInfo> list, AppInfo value, int index, boolean isSelected,
			boolean cellHasFocus) {
		 setText(value.fileName);
		 if(isSelected){
			 setForeground(Color.BLUE);
		 }else{
			 setForeground(Color.BLACK);
		 }
		 return this;
	}
	
}
