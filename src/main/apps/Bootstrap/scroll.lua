-- The scroll page: a vertical pane that can be pulled to refresh, and a horizontal strip.
_GA.events = {}

function onCreated(context)
    pane.onchange = function(view, x, y) record('scrolled ' .. y) end
    pane.onDragDownStateChanged = function(view, past) record('pull ' .. tostring(past)) end
    pane.onDragDownAction = function(view, action) record('refresh') end
    strip.onchange = function(view, x, y) record('strip ' .. x) end
end

function moved() end
