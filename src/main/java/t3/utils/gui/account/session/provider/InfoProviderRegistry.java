package t3.utils.gui.account.session.provider; public class InfoProviderRegistry { }
