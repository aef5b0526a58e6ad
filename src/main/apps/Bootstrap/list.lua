-- The list page: people grouped by their initial; each list event is recorded in "events".
_GA.events = {}

function onCreated(context)
    people.onDragDownStateChanged = function(list, past) record('pull ' .. tostring(past)) end
    people.onDragDownAction = function(list, action) record('refresh') end
    people.__row_moveable = function(list, section, row) return true end
    people.__row_onmove = function(list, fromSection, fromRow, toSection, toRow)
        record('move ' .. fromSection .. ':' .. fromRow .. '>' .. toSection .. ':' .. toRow)
    end
    numbers.__section_count = function() return 1 end
    numbers.__row_count = function(list, section) return 3 end
    numbers.__row_height = function(list, section, row) return 30 + 10 * row end
    numbers.__row_data = function(list, section, row) return { identifier = 'number', value = tostring(row + 1) } end
    numbers.__row_layout = function(list, identifier) return { qName = 'label', data = 'value' } end
    numbers:reload()
    people:setDataProvider{
        sections = {
            A = { header = { title = 'A' }, order = 1 },
            B = { header = { title = 'B' }, order = 2 },
            C = { header = { title = 'C' }, order = 3 }
        },
        items = {
            { group = 'A', name = 'Ann' },
            { group = 'A', name = 'Arno' },
            { group = 'B', name = 'Bea' },
            { group = 'C', name = 'Cy' }
        }
    }
end
