package org.zaltalio;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Wraps a ZaltaLio in a scroll pane with a zoom slider from 1 to 100, where 10 is 1x.
 */
public class ZaltaLioScrollPane extends JPanel implements ChangeListener 
{
	public ZaltaLioScrollPane()
	{
		setLayout(new BorderLayout());
		JPanel top = new JPanel();
		top.setLayout(new FlowLayout());
		top.add(new JLabel("1/10"));
		_zoom = new JSlider(1,100,10);
		_zoom.setOrientation(JSlider.HORIZONTAL);
		_zoom.addChangeListener(this);
		top.add(_zoom);
		top.add(new JLabel("10"));
		this.add(top, BorderLayout.NORTH);
		_sp = new JScrollPane();
		this.add(_sp, BorderLayout.CENTER);
	}
	
	public ZaltaLioScrollPane(ZaltaLio plot)
	{
		this();
		setZaltaLio(plot);
	}
	
	public void setZaltaLio(ZaltaLio plot)
	{
		// Resetting to 10 before _plot is set lets stateChanged skip scaling. _size is taken once,
		// as the unzoomed base size.
		_zoom.setValue(10);
		_plot = plot;
		_sp.setViewportView(_plot);
		_size = _plot.getPreferredSize();
	}
	
    public void stateChanged(ChangeEvent e) 
    {
        // Once the slider has settled, scale the plot's original
        // preferred size by the zoom factor and relayout.
        if (_zoom.getValueIsAdjusting()) return;
        // A slider value of 25 gives zoom 2.5, so a 400x300 base becomes 1000x750.
        double zm = ((double)_zoom.getValue())/ 10D;
        if (_plot != null)
        {
        	Dimension dim = new Dimension((int)(_size.getWidth()*zm),(int)(_size.getHeight()*zm)); 
        	_plot.setPreferredSize(dim);
        	_plot.revalidate();
        }
    }
	
	private ZaltaLio _plot;
	private JSlider _zoom;
	private JScrollPane _sp;
	private Dimension _size;
}
