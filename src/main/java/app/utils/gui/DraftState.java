package app.utils.gui;

public class DraftState
{
}
