/*
 * Builds the menus and cool bar of each workbench window from the standard workbench actions that
 * ActionFactory provides. The workbench calls makeActions before fillMenuBar and fillCoolBar, so
 * every field read while the menus are built has already been set. Each action is passed to
 * register, which binds its key shortcut and hands it to the advisor to dispose of when the window
 * closes. Several registered actions, such as print, save, cut, copy and find, are placed in no
 * menu here. The two shortlist fields are contribution items, not actions, so they are never
 * registered.
 */
package com.lanvovik.apapoc;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

public class ApplicationActionBarAdvisor extends ActionBarAdvisor {
	
	/**
	 * Set once per window in makeActions; only the exit, about, help, preferences and perspective
	 * actions are read again, by fillMenuBar.
	 */
	private IWorkbenchAction iExitAction;
	private IWorkbenchAction iAboutAction;
	private IWorkbenchAction printAction;
	private IWorkbenchAction iSaveAction;
	private IWorkbenchAction showHelpAction;
	private IWorkbenchAction searchHelpAction;
	private IWorkbenchAction cutAction;
	private IWorkbenchAction copyAction;
	private IWorkbenchAction pasteAction;
	private IWorkbenchAction deleteAction;
	private IWorkbenchAction preferencesAction;
	private IWorkbenchAction findAction;
	private IWorkbenchAction saveAsAction;
	private IWorkbenchAction closeAction;
	private IWorkbenchAction closeAllAction;
	private IWorkbenchAction selectAllAction;
	private IWorkbenchAction resetPerspectiveAction;
	private IWorkbenchAction savePerspectiveAction;
	/**
	 * Items whose menu entries the workbench builds from the window's current perspectives and
	 * views, unlike the fixed actions above.
	 */
	private IContributionItem perspectiveList;
	private IContributionItem viewList;
	
	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}
	
	/**
	 * Each action is bound to this window; replacing a factory call without keeping the register
	 * call would lose its key binding and its disposal.
	 */
	protected void makeActions(final IWorkbenchWindow window) {
		iExitAction = ActionFactory.QUIT.create(window);
		register(iExitAction);
		
		printAction = ActionFactory.PRINT.create(window);
		register(printAction);
	
		iSaveAction = ActionFactory.SAVE.create(window);
		register(iSaveAction);
		
		//Help -> About
		iAboutAction = ActionFactory.ABOUT.create(window);
		// Replaces the factory's default label with the localized text looked up by key in
		// Messages.
		iAboutAction.setText(Messages.getString("ApplicationActionBarAdvisor.Action.About")); //$NON-NLS-1$
		register(iAboutAction);
		
		//Edit Menu Stubs
		cutAction = ActionFactory.CUT.create(window);
		register(cutAction);
		copyAction = ActionFactory.COPY.create(window);
		register(copyAction);
		pasteAction = ActionFactory.PASTE.create(window);
		register(pasteAction);
		deleteAction = ActionFactory.DELETE.create(window);
		register(deleteAction);

		//Window -> Preferences
		preferencesAction = ActionFactory.PREFERENCES.create(window);
		register(preferencesAction);
		
		//List of open views
		viewList = ContributionItemFactory.VIEWS_SHORTLIST.create(window); //Views available to be opened
		perspectiveList = ContributionItemFactory.PERSPECTIVES_SHORTLIST.create(window); //recently used Pers		
		
		//Window -> Window Layout
		resetPerspectiveAction = ActionFactory.RESET_PERSPECTIVE.create(window);
		register(resetPerspectiveAction);
		savePerspectiveAction = ActionFactory.SAVE_PERSPECTIVE.create(window);
		register(savePerspectiveAction);
		
		//Help -> Help Contents
		showHelpAction = ActionFactory.HELP_CONTENTS.create(window);
		showHelpAction.setText(Messages.getString("ApplicationActionBarAdvisor.Action.HelpContents"));
		register(showHelpAction);
		//Help-> Help Search
		searchHelpAction = ActionFactory.HELP_SEARCH.create(window);
		searchHelpAction.setText(Messages.getString("ApplicationActionBarAdvisor.Action.HelpSearch"));
		register(searchHelpAction);
		
		findAction = ActionFactory.FIND.create(window);
		register(findAction);
		
		saveAsAction = ActionFactory.SAVE_AS.create(window);
		register(saveAsAction);
		
		closeAction = ActionFactory.CLOSE.create(window);
		register(closeAction);
		
		closeAllAction = ActionFactory.CLOSE_ALL.create(window);
		register(closeAllAction);
		
		selectAllAction = ActionFactory.SELECT_ALL.create(window);
		register(selectAllAction);
	}
	
	/**
	 * The id given to each MenuManager is the path by which other menu contributions can find that
	 * menu, so changing "file", "window" or "help" can detach them.
	 */
	protected void fillMenuBar(IMenuManager menuBar) {
		//File Menu
		MenuManager fileMenu = new MenuManager(Messages.getString("ApplicationActionBarAdvisor.Menu.File"),"file"); //$NON-NLS-1$		
		menuBar.add(fileMenu); 
		// Exit is the only entry in File, so this separator stands above it alone.
		fileMenu.add(new Separator());
		//Exit
		fileMenu.add(iExitAction);
		
		//Window -> Perspective List
		MenuManager windowMenu = new MenuManager(Messages.getString("ApplicationActionBarAdvisor.Menu.Window"),"window");
		// Named separators mark groups that contributions can target by name, here "top" at the
		// head of the Window menu.
		windowMenu.add(new Separator("top"));
		menuBar.add(windowMenu);
		MenuManager openPerspectiveMenu = new MenuManager(Messages.getString("ApplicationActionBarAdvisor.Menu.OpenPerspective"),"openPerspective");
		openPerspectiveMenu.add(perspectiveList);
		windowMenu.add(openPerspectiveMenu);		       
		//Windows -> Open Views
		MenuManager viewMenu = new MenuManager(Messages.getString("ApplicationActionBarAdvisor.Menu.ShowView"), "showView");
		viewMenu.add(viewList);
		windowMenu.add(viewMenu);
		// "additions" is the standard group name the workbench uses for entries that other
		// plug-ins contribute.
		windowMenu.add(new Separator("additions"));
		
		windowMenu.add(savePerspectiveAction);
		windowMenu.add(resetPerspectiveAction);		
		windowMenu.add(new Separator("additions"));
		windowMenu.add(preferencesAction);

		//Help Menu
		MenuManager helpMenu = new MenuManager(Messages.getString("ApplicationActionBarAdvisor.Menu.Help"), "help");
		menuBar.add(helpMenu);
		helpMenu.add(showHelpAction);
		helpMenu.add(searchHelpAction);
		helpMenu.add(iAboutAction);

	}
	
	/**
	 * The toolbar starts empty; the id "main" lets contributions locate it, and SWT.RIGHT puts any
	 * item text to the right of its image.
	 */
	protected void fillCoolBar(ICoolBarManager coolBar) {
		IToolBarManager toolbar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		coolBar.add(new ToolBarContributionItem(toolbar, "main")); //$NON-NLS-1$

	}
}
