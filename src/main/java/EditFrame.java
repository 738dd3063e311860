/*
 * Swing editor over the AppInfo records loaded from JsonUtils, listed newest first and filtered by
 * one app choice (by package name) and one environment choice (by file name suffix). The two
 * choices are packed into the bitmask cmd, and every filter pass rebuilds loadDatas from the
 * cached appInfos. Selecting a row shows its update text and committer. Submitting writes the new
 * text through JsonUtils.edit and runs edit.sh. Right-clicking the list deletes the selected file
 * under apps/ and runs start.sh. Either script run reloads appInfos when it succeeds. createFrame
 * must be called to build and show the window and to fill the list.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EditFrame implements ActionListener {

	/**
	 * Single-bit flags: the three app flags sit in 0xe0 and the five environment flags in 0x1f, so
	 * cmd carries one of each, and every app flag is larger than CMD_ENV_ALL.
	 */
	public static final int CMD_APP_ALL = 0x80;
	public static final int CMD_APP_SHOPPINGMALL = 0x40;
	public static final int CMD_APP_CORDER = 0x20;
	public static final int CMD_ENV_ALL = 0x10;
	public static final int CMD_ENV_TEST = 0x08;
	public static final int CMD_ENV_DEV = 0x04;
	public static final int CMD_ENV_UAT = 0x02;
	public static final int CMD_ENV_ONLINE = 0x01;
	
	/**
	 * Starts at 0x80 + 0x10 = 0x90, the two "all" choices, and is updated after each radio click.
	 */
	public int cmd;
	
	JFrame jFrame = new JFrame("编辑窗口");
	JButton admitBtn=new JButton("提交修改");
	JList<AppInfo> list=new JList<>();
	JTextArea areaEditContent=new JTextArea();
	JPopupMenu popupMenu=new JPopupMenu();
	/**
	 * Loaded once at construction and replaced only after a shell script succeeds.
	 */
	List<AppInfo> appInfos = JsonUtils.getAppInfos();
	
	public EditFrame() {
		this.cmd = CMD_APP_ALL+CMD_ENV_ALL;
	}
	
	public void createFrame(){
		final JTextArea jTextArea=new JTextArea();
		jTextArea.setEnabled(false);
		final JTextArea jCommitorArea=new JTextArea();
		jCommitorArea.setEnabled(false);
		
		jFrame.setSize(840,500);
		jFrame.setLocationRelativeTo(null);
		jFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		JPanel panel=new JPanel(new GridLayout(1, 2));
		// Null layout, so each child is placed only by its setBounds values.
		JPanel pLeft=new JPanel(null);
		
		JPanel pAppTypePanel=new JPanel(new GridLayout(1, 3));
		ButtonGroup bg1=new ButtonGroup();
		JRadioButton jb0=new JRadioButton("所有应用");
		JRadioButton jb1=new JRadioButton("即有生活");
		JRadioButton jb2=new JRadioButton("即有宝");
		
		bg1.add(jb0);
		bg1.add(jb1);
		bg1.add(jb2);
		jb0.setActionCommand(CMD_APP_ALL+"");
		jb0.addActionListener(this);
		jb1.setActionCommand(CMD_APP_SHOPPINGMALL+"");
		jb1.addActionListener(this);
		jb2.setActionCommand(CMD_APP_CORDER+"");
		jb2.addActionListener(this);
		jb0.setSelected(true);
		
		pAppTypePanel.setBorder(BorderFactory.createTitledBorder("应用分类"));
		pAppTypePanel.setBounds(10,10,400,50);
		pAppTypePanel.add(jb0);
		pAppTypePanel.add(jb1);
		pAppTypePanel.add(jb2);
		pLeft.add(pAppTypePanel);
		
		list.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		list.addListSelectionListener(new ListSelectionListener() {
			
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Skips intermediate events so the panes update once per finished selection.
				if(list.getValueIsAdjusting()){
					return;
				}
				// The value is null after setListData installs a new model, which clears the
				// selection.
				if(list.getSelectedValue()==null){
					return;
				}
				list.setSelectionBackground(Color.gray);
				String content = list.getSelectedValue().updateContent;
				if(content==null||content.length()==0){
					content="无";
				}
				if(jTextArea!=null){
					jTextArea.setText(content);
				}
				
				String commitBy = list.getSelectedValue().commitBy;
				String commitDate = getFormatTime(list.getSelectedValue().createTime);
				if(jCommitorArea!=null){
					// Because of operator precedence, the ternary shows the placeholder alone when
					// commitBy is null, and otherwise the name followed by a relative time such as
					// "2小时前".
					jCommitorArea.setText(commitBy==null?"匿名":commitBy+" "+commitDate);
				}
			}
		});
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if(e.getButton()==MouseEvent.BUTTON3)//按下右键时
				{
					// Acts on the selected entry and ignores the click when nothing is selected.
					if(list.getSelectedValue()==null)return;
					String fileName = list.getSelectedValue().fileName;
					int result = JOptionPane.showOptionDialog(jFrame, "是否删除文件"+fileName,  
				             "确定", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,  
				             null, null, null);  
				        if (result == JOptionPane.YES_OPTION) {//确定删除 
				        	// The path is relative to the working directory. A successful delete
				        	// runs start.sh and reloads, while a failed delete or a missing file
				        	// only shows a message.
				        	File file = new File("apps/"+fileName);
					    	if(file.exists()){
					    		if(file.delete())runRefreshShell("删除成功!","删除失败!");
					    		else JOptionPane.showMessageDialog(jFrame,"删除失败!", "提示", JOptionPane.INFORMATION_MESSAGE);
					    	}else{
					    		JOptionPane.showMessageDialog(jFrame, "文件"+fileName+"不存在", "确定", JOptionPane.INFORMATION_MESSAGE); 
					    	}
				        }
						
				}
			}
		});
		list.setFixedCellWidth(250);
		list.setCellRenderer(new AppInfoCellRenderer());
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setSelectionBackground(Color.gray);
		list.setSelectedIndex(0);
		JScrollPane scrollPane=new JScrollPane();
		scrollPane.setBounds(10, 70, 400, 400);
		scrollPane.setPreferredSize(new Dimension(300, 400));
		scrollPane.setViewportView(list);
		
		pLeft.add(pAppTypePanel);
		pLeft.add(scrollPane);
		
		JPanel pRight=new JPanel(null);
		
		JPanel pAppEnvPanel=new JPanel(new GridLayout(1, 3));
		ButtonGroup bgEnv=new ButtonGroup();
		JRadioButton jbEnv0=new JRadioButton("所有环境");
		JRadioButton jbEnv1=new JRadioButton("测试");
		JRadioButton jbEnv2=new JRadioButton("开发");
		JRadioButton jbEnv3=new JRadioButton("UAT");
		JRadioButton jbEnv4=new JRadioButton("正式");
		jbEnv0.addActionListener(this);
		jbEnv1.addActionListener(this);
		jbEnv2.addActionListener(this);
		jbEnv3.addActionListener(this);
		jbEnv4.addActionListener(this);
		jbEnv0.setActionCommand(CMD_ENV_ALL+"");
		jbEnv1.setActionCommand(CMD_ENV_TEST+"");
		jbEnv2.setActionCommand(CMD_ENV_DEV+"");
		jbEnv3.setActionCommand(CMD_ENV_UAT+"");
		jbEnv4.setActionCommand(CMD_ENV_ONLINE+"");
		
		bgEnv.add(jbEnv0);
		bgEnv.add(jbEnv1);
		bgEnv.add(jbEnv2);
		bgEnv.add(jbEnv3);
		bgEnv.add(jbEnv4);
		jbEnv0.setSelected(true);
		
		pAppEnvPanel.setBorder(BorderFactory.createTitledBorder("环境分类"));
		pAppEnvPanel.setBounds(10,10,400,50);
		pAppEnvPanel.add(jbEnv0);
		pAppEnvPanel.add(jbEnv1);
		pAppEnvPanel.add(jbEnv2);
		pAppEnvPanel.add(jbEnv3);
		pAppEnvPanel.add(jbEnv4);
		
		pRight.add(pAppEnvPanel);

		
		jTextArea.setBounds(10,70, 400,100);
		jTextArea.setBorder(BorderFactory.createTitledBorder("更新内容"));
		pRight.add(jTextArea);
		
		
		jCommitorArea.setBounds(10, 190, 400, 50);
		jCommitorArea.setBorder(BorderFactory.createTitledBorder("提交记录"));
		pRight.add(jCommitorArea);
		
		areaEditContent.setBounds(10, 260, 400, 90);
		areaEditContent.setBorder(BorderFactory.createTitledBorder("编辑更新内容"));
		pRight.add(areaEditContent);
		
		admitBtn.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Runs on the Swing event thread, so the window stays blocked until edit.sh exits.
				runShell();
			}
		});
		admitBtn.setBounds(10, 370, 400, 100);
		pRight.add(admitBtn);
		
		panel.add(pLeft);
		panel.add(pRight);
		
		JMenuItem mRefresh=new JMenuItem("刷新");
		popupMenu.add(mRefresh);
		jFrame.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Opens the refresh menu at the pointer.
				if(e.getButton()==MouseEvent.BUTTON3)//按下右键时
					popupMenu.show(jFrame,e.getX(),e.getY());//显示菜单
			}
			
		});
		
		
		mRefresh.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				runRefreshShell("刷新成功!","刷新失败！");
			}
		});
		
		jFrame.setContentPane(panel);
		jFrame.setVisible(true);
		// Fills the list with every record, newest first, matching the initially selected "all"
		// buttons.
		resetData(CMD_APP_ALL, CMD_ENV_ALL);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		// The action command is the decimal string of a flag constant, e.g. "64" for
		// CMD_APP_SHOPPINGMALL.
		int binCmd = Integer.valueOf(command);
			
		// app flags occupy the high bits (0xe0), environment flags the low bits (0x1f)
		if(binCmd>CMD_ENV_ALL){
			// Example: with cmd 0x88, clicking 64 gives resetData(64, 8) and cmd = 64 | 8 = 0x48.
			resetData(binCmd, cmd&0x0000001f);
			cmd = (binCmd | (cmd &0x0000001f));
		}else{
			// Environment click: with cmd 0x90, clicking "test" (8) gives resetData(0x80, 8) and
			// cmd = 0x80 | 8 = 0x88.
			resetData(cmd&0x000000e0, binCmd);
			cmd = ((cmd &0x000000e0) | binCmd );
		}
	}	
	
	private void resetData() {
		// Reapplies the stored pair by splitting cmd with the same masks.
		resetData(cmd&0x000000e0, cmd&0x0000001f);
	}

	private void resetData(int appFlag, int envFlag) {
		System.out.println("cmd = "+cmd+",appFlag = "+appFlag+",envFlag = "+envFlag);
		// Sorts a new list by createTime descending (o2 compared before o1), leaving appInfos in
		// its own order.
		loadDatas = appInfos.stream().sorted(new Comparator<AppInfo>() {
			@Override
			public int compare(AppInfo o1, AppInfo o2) {
				return Long.compare(o2.createTime, o1.createTime);
			}
		}).collect(Collectors.toList());
		
		// Only exact single flags match, so CMD_APP_ALL or any other value leaves the sorted list
		// unfiltered.
		switch (appFlag) {
		case CMD_APP_ALL:
			break;
		case CMD_APP_SHOPPINGMALL:
			loadDatas = loadDatas.stream().filter(info->"com.giveu.shoppingmall".equals(info.appPkgName)).collect(Collectors.toList());
			
			break;
		case CMD_APP_CORDER:
			loadDatas = loadDatas.stream().filter(info->"com.giveu.corder".equals(info.appPkgName)).collect(Collectors.toList());
			
			break;

		default:
			break;
		}
		
		// The environment is inferred from the file name suffix, e.g. a name ending in "uat.apk"
		// passes CMD_ENV_UAT.
		switch (envFlag) {
		case CMD_ENV_ALL:
			break;
		case CMD_ENV_ONLINE:
			loadDatas = loadDatas.stream().filter(info->info.fileName.endsWith("online.apk")).collect(Collectors.toList());
			
			break;
		case CMD_ENV_TEST:
			loadDatas = loadDatas.stream().filter(info->info.fileName.endsWith("test.apk")).collect(Collectors.toList());
			
			break;
		case CMD_ENV_UAT:
			loadDatas = loadDatas.stream().filter(info->info.fileName.endsWith("uat.apk")).collect(Collectors.toList());
			
			break;
		case CMD_ENV_DEV:
			loadDatas = loadDatas.stream().filter(info->info.fileName.endsWith("dev.apk")).collect(Collectors.toList());
			
			break;

		default:
			break;
		}
		
		// Copies into an array for setListData, checking each element before the cast.
		AppInfo[] infos=new AppInfo[loadDatas.size()];
		int index=0;
		for (Object info : loadDatas.toArray()) {
			if(info instanceof AppInfo){
				infos[index]=(AppInfo) info;
			}else{
				System.out.println("info is not AppInfo!");
			}
			index++;
		}
		list.setListData(infos);
		// Selecting row 0 fires the listener again and refreshes the detail panes, while an empty
		// result leaves them unchanged.
		if(infos.length>0){
			list.setSelectedIndex(0);
		}
	}

	/**
	 * Runs start.sh from the working directory and blocks the Swing thread until it exits. A
	 * non-zero exit code shows the failure tip; otherwise the success tip shows, appInfos is
	 * reloaded and the current filters are reapplied.
	 */
	public void runRefreshShell(String tipsSuccessed, String tipsFailed) {
		try {
			String shpath = "sh start.sh";
			Process ps = Runtime.getRuntime().exec(shpath);
			if(ps.waitFor()!=0)throw new Exception(shpath+" exited with "+ps.exitValue());
			JOptionPane.showMessageDialog(jFrame,tipsSuccessed, "提示", JOptionPane.INFORMATION_MESSAGE);
			appInfos = JsonUtils.getAppInfos();
			resetData();
		} catch (Exception e) {
			// Catches both the thrown non-zero exit and any exec failure, in which case the list
			// keeps its old data.
			JOptionPane.showMessageDialog(jFrame,tipsFailed, "提示", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	
	
	public void runShell(){
		try {
			String text = areaEditContent.getText();
			// Blank or whitespace-only text stops here before anything is written.
			if(text==null||text.trim().length()==0){
				JOptionPane.showMessageDialog(jFrame, "编辑内容不能为空", "确定", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			
			// With nothing selected this throws, and the catch shows the failure message.
			String fileName = list.getSelectedValue().fileName;
			// The JSON edit is written before edit.sh runs, so a failing script leaves the new
			// text stored while the failure message shows.
			JsonUtils.edit(fileName, text);
			
			String shpath = "sh edit.sh -f";
			Process ps = Runtime.getRuntime().exec(shpath);
			if(ps.waitFor()!=0)throw new Exception(shpath+" exited with "+ps.exitValue());
			
			JOptionPane.showMessageDialog(jFrame, "编辑提交成功", "确定", JOptionPane.INFORMATION_MESSAGE);
			appInfos = JsonUtils.getAppInfos();
			resetData();
			// The editor is cleared only on success, so failed text stays for another try.
			areaEditContent.setText("");
		} catch (Exception e) {
			JOptionPane.showMessageDialog(jFrame, "编辑提交失败", "确定", JOptionPane.INFORMATION_MESSAGE);   
		}
	}
	
	
	
	/**
	 * The filtered, sorted view that backs the list, rebuilt on every resetData call.
	 */
	List<AppInfo> loadDatas;
	
	

	/**
	 * Turns a millisecond timestamp into a coarse "ago" label by integer division of the elapsed
	 * seconds, e.g. 90000 s is over 86400, so 90000 / 86400 gives 1 day.
	 */
	String getFormatTime(long dateline)
	{
		String result = "";
		long cha = 0;
		long now = System.currentTimeMillis();
		cha = (now - dateline)/1000;
		// 31536000 s is a 365-day year, and because each test is a strict greater-than, exactly 60
		// s falls to the seconds branch as "60秒前".
		if(cha > 31536000)
		{
			result = (cha / 31536000)+"年前";
		}
		else if(cha > 86400)
		{
			result = (cha / 86400)+"天前";
		}
		else if(cha > 3600)
		{
			result = (cha / 3600)+"小时前";
		}
		else if(cha > 60)
		{
			result = (cha / 60)+"分前";
		}else if(cha > 1)
		{
			result = cha+"秒前";
		}
		else
		{
			// Reached at 0 or 1 elapsed second, and for a future timestamp, which makes the
			// difference negative.
			result = "1秒前";
		}
		return result;
	}
		
}
